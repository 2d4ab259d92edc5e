/*
 * Sets or clears a video's favourite flag by id; an unknown id changes no row.
 */
package com.ixroria.nixonplayer.core.database

import androidx.room.Dao
import androidx.room.Query

@Dao
interface VideoDao {
    @Query("UPDATE videos SET favourite = 1 WHERE id = :id")
    fun addFavourite(id: Long)

    @Query("UPDATE videos SET favourite = 0 WHERE id = :id")
    fun removeFavourite(id: Long)
}
