/*
 * Room access to music and video playlists and to the link rows that put videos into video
 * playlists.
 */
package com.ixroria.nixonplayer.core.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ixroria.nixonplayer.models.ModelPlaylistItemsVideo
import com.ixroria.nixonplayer.models.ModelPlaylistMusic
import com.ixroria.nixonplayer.models.ModelPlaylistVideo
import com.ixroria.nixonplayer.models.ModelVideo

@Dao
interface PlaylistDao {
    /**
     * The LiveData returned here and by getVideoPlaylists emits the name-ordered list again
     * whenever its table changes, and Room runs the query off the main thread.
     */
    @Query("SELECT * FROM music_playlists ORDER BY name")
    fun getMusicPlaylists(): LiveData<List<ModelPlaylistMusic>>

    @Query("SELECT * FROM video_playlists ORDER BY name")
    fun getVideoPlaylists(): LiveData<List<ModelPlaylistVideo>>

    @Query("SELECT * FROM video_playlist_items")
    fun getVideoPlaylistItems(): List<ModelPlaylistItemsVideo>

    /**
     * The join goes through the link rows, so a video linked twice to the same playlist comes back
     * twice.
     */
    @Query("SELECT videos.* FROM videos JOIN video_playlist_items ON videos.id = video_playlist_items.videoId WHERE video_playlist_items.playlistId = :playlistId ORDER BY videos.name")
    fun getVideosOfPlaylist(playlistId: Long): List<ModelVideo>

    @Insert
    fun insertMusicPlaylist(playlist: ModelPlaylistMusic): Long

    @Insert
    fun insertVideoPlaylist(playlist: ModelPlaylistVideo): Long
}
