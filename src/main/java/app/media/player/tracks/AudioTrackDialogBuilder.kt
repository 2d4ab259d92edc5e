package app.media.player.tracks

import androidx.fragment.app.DialogFragment

/** What the audio-track dialog lists and whom it tells of a pick. */
class AudioTrackDialogBuilder {
    var tracks: List<Track>? = null
    var listener: OnTrackSelectedListener? = null
    var dialog: DialogFragment? = null

    data class Track(val label: String, val rendererIndex: Int, val groupIndex: Int)

    interface OnTrackSelectedListener {
        fun onTrackSelected(label: String, rendererIndex: Int, groupIndex: Int)
    }
}
