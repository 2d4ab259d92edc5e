package app.rename.db

import com.ixroria.nixonplayer.models.ModelMusic
import com.ixroria.nixonplayer.models.ModelVideo

/** Receives every media file that the loader finds. */
interface MediaSink {
    fun saveVideo(video: ModelVideo)
    fun save(music: ModelMusic)
}
