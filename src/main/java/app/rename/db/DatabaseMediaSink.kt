package app.rename.db

import android.content.Context
import com.ixroria.nixonplayer.core.database.NixonDatabase
import com.ixroria.nixonplayer.models.ModelMusic
import com.ixroria.nixonplayer.models.ModelVideo

/** Stores each found file in NixonDatabase; a path stored before keeps its row. */
class DatabaseMediaSink(private val context: Context) : MediaSink {
    override fun saveVideo(video: ModelVideo) {
        NixonDatabase.getInstance(context).dao().insertVideo(video)
    }

    override fun save(music: ModelMusic) {
        NixonDatabase.getInstance(context).dao().insertMusic(music)
    }
}
