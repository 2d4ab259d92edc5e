/*
 * Music playlist rows for PlaylistRowsAdapter. This subclass supplies each playlist's name and
 * builds a SecondaryActionClickListener for each action kind; the video version builds an
 * ActionClickListener instead.
 */
package app.media.player.music.adapter

import android.view.View
import androidx.fragment.app.DialogFragment
import com.ixroria.nixonplayer.models.ModelPlaylistMusic
import ui.multiselect.OnPlaylistClickListener
import ui.multiselect.PlaylistEntry
import ui.multiselect.PlaylistRowsAdapter
import ui.multiselect.SecondaryActionClickListener

class PlaylistAdapter(
    list: ArrayList<ModelPlaylistMusic>?,
    dialog: DialogFragment,
    listener: OnPlaylistClickListener,
    val multiSelect: Boolean
) : PlaylistRowsAdapter<ModelPlaylistMusic>(list, dialog, listener) {
    override fun nameOf(playlist: ModelPlaylistMusic) = playlist.name

    /**
     * Passes the kind and entry through unchanged.
     */
    override fun clickListener(kind: Int, entry: PlaylistEntry): View.OnClickListener =
        SecondaryActionClickListener(kind, entry)
}
