/*
 * Room reads and writes for the videos and musics tables: inserts that skip existing rows,
 * whole-row updates by id, and a name-ordered list of the videos in one folder.
 */
package com.ixroria.nixonplayer.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.ixroria.nixonplayer.models.ModelMusic
import com.ixroria.nixonplayer.models.ModelVideo

@Dao
interface MediaDao {
    /** A file already stored under the same full path keeps its row. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertVideo(video: ModelVideo): Long

    /**
     * Follows the same rule for musics; when Room skips an insert it returns -1 instead of a row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMusic(music: ModelMusic): Long

    /**
     * Matches on the primary key id, so a row built with id 0 updates nothing.
     */
    @Update
    fun updateVideo(video: ModelVideo)

    @Update
    fun updateMusic(music: ModelMusic)

    /**
     * Matches fileLocation exactly, so videos in subfolders are left out.
     */
    @Query("SELECT * FROM videos WHERE fileLocation = :folder ORDER BY name")
    fun getVideosInFolder(folder: String): List<ModelVideo>
}
