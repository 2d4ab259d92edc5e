/*
 * A Room database of videos, music, both playlist kinds and video playlist items, shared as one
 * instance per process. getInstance(context) builds it under the companion's lock on first use,
 * and setInstance lets a caller put its own database in place. getInstance() only reads the
 * current instance and gives null before either has run.
 */
package com.ixroria.nixonplayer.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ixroria.nixonplayer.models.ModelMusic
import com.ixroria.nixonplayer.models.ModelPlaylistItemsVideo
import com.ixroria.nixonplayer.models.ModelPlaylistMusic
import com.ixroria.nixonplayer.models.ModelPlaylistVideo
import com.ixroria.nixonplayer.models.ModelVideo

@Database(
    entities = [ModelVideo::class, ModelMusic::class, ModelPlaylistMusic::class,
        ModelPlaylistVideo::class, ModelPlaylistItemsVideo::class],
    version = 1,
    exportSchema = false
)
abstract class NixonDatabase : RoomDatabase() {
    abstract fun dao(): MediaDao
    abstract fun videoDao(): VideoDao
    abstract fun playlistDao(): PlaylistDao

    companion object {
        /**
         * Volatile, so a thread calling the context-free getInstance sees an instance that was set
         * elsewhere.
         */
        @Volatile
        private var instance: NixonDatabase? = null

        fun getInstance(): NixonDatabase? = instance

        fun setInstance(db: NixonDatabase) {
            instance = db
        }

        /**
         * Raising the version without a migration drops and rebuilds the tables, which loses
         * stored rows, because of fallbackToDestructiveMigration.
         */
        @Synchronized
        fun getInstance(context: Context): NixonDatabase = instance ?: Room.databaseBuilder(
            context.applicationContext,
            NixonDatabase::class.java,
            "NixonDb"
        ).fallbackToDestructiveMigration().build().also { instance = it }

        fun getDatabase(context: Context): NixonDatabase = getInstance(context)
    }
}
