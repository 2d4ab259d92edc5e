/*
 * Audio-track picker. It lists the builder's track labels, or shows a plain message when there are
 * none. A pick passes the label and both indices to the builder's listener.
 */
package app.media.player.ui.tracks

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.media.player.tracks.AudioTrackDialogBuilder

/** Lists the builder's audio tracks; a pick tells its listener and closes. */
class AudioTrackDialog(private val builder: AudioTrackDialogBuilder) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val tracks = builder.tracks.orEmpty()
        val dialog = AlertDialog.Builder(requireContext()).setTitle("Audio tracks")
        if (tracks.isEmpty()) return dialog.setMessage("No audio tracks").create()
        return dialog.setItems(tracks.map { it.label }.toTypedArray()) { _, which ->
            val track = tracks[which]
            builder.listener?.onTrackSelected(track.label, track.rendererIndex, track.groupIndex)
            // Closes whichever fragment the builder holds, which may be a different one from this.
            builder.dialog?.dismiss()
        }.create()
    }
}
