package com.ixroria.nixonplayer.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Ties a video to a video playlist. */
@Entity(tableName = "video_playlist_items")
data class ModelPlaylistItemsVideo(
    @PrimaryKey(autoGenerate = true) var id: Long,
    var playlistId: Long,
    var videoId: Long,
)
