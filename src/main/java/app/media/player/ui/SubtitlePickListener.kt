package app.media.player.ui

import app.media.player.filepicker.view.FilePickerDialog
import com.ixroria.nixonplayer.tabVideo.VideoPlayerActivity
import java.io.File

/** Loads a picked subtitle file into the playing video through the screen's service. */
class SubtitlePickListener(private val activity: VideoPlayerActivity) : FilePickerDialog.OnFilePickedListener {
    override fun onFilePicked(file: File) {
        activity.videoService?.loadSubtitle(file)
    }
}
