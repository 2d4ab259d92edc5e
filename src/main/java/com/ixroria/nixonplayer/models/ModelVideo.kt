/*
 * A Room row for one video file, one row per fullPath through the unique index. VideoService also
 * builds rows of this shape, never inserted, for files that are not stored.
 */
package com.ixroria.nixonplayer.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "videos", indices = [Index(value = ["fullPath"], unique = true)])
data class ModelVideo(
    @PrimaryKey(autoGenerate = true) var id: Long,
    var name: String?,
    var fileLocation: String?,
    var folderName: String?,
    var fullPath: String?,
    var size: Long,
    var duration: Long,
    var dateCreated: Long,
    var dateModified: Long,
    var height: String?,
    var width: String?,
    var canceled: Boolean,
    var apiVersion: Int,
    var isCorrupted: Boolean,
    var canceledDone: Boolean,
    var favourite: Boolean = false,
) {
    /**
     * Reads the stored favourite column that VideoDao sets.
     */
    @Ignore
    fun isFavourite() = favourite
}
