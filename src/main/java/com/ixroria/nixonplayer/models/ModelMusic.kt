/*
 * A Room row for one music file; the unique index on fullPath allows one row per path, so with
 * MediaDao's ignoring insert a second scan of the same file keeps the first row.
 */
package com.ixroria.nixonplayer.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "musics", indices = [Index(value = ["fullPath"], unique = true)])
data class ModelMusic(
    @PrimaryKey(autoGenerate = true) var id: Long,
    var name: String?,
    var fileLocation: String?,
    var folderName: String?,
    var fullPath: String?,
    var size: Long,
    var duration: Long?,
    var dateCreated: Long,
    var dateModified: Long,
    var canceled: Boolean,
    var isCorrupted: Boolean,
    var lyricsError: Boolean,
    var apiVersion: Int,
    var albumArt: String?,
    var retries: Int,
    var canceledDone: Boolean,
)
