/*
 * A named music playlist row; inserting with id 0 generates an id.
 */
package com.ixroria.nixonplayer.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "music_playlists")
data class ModelPlaylistMusic(
    @PrimaryKey(autoGenerate = true) var id: Long,
    var name: String,
)
