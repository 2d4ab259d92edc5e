package app.media.player.ui.subtitle

import androidx.fragment.app.DialogFragment
import com.ixroria.nixonplayer.models.ModelVideo

class OnlineSubtitleDialog(private val video: ModelVideo?) : DialogFragment() {
    init {
        TODO("Online subtitles: the dialog and a stand-in subtitle server in stubs/")
    }
}
