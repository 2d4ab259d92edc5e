/*
 * Video playlist rows for PlaylistRowsAdapter. This subclass supplies each playlist's name and
 * builds an ActionClickListener for each action kind; the music version builds a
 * SecondaryActionClickListener instead.
 */
package app.media.player.video.adapter

import android.view.View
import androidx.fragment.app.DialogFragment
import com.ixroria.nixonplayer.models.ModelPlaylistVideo
import ui.multiselect.ActionClickListener
import ui.multiselect.OnPlaylistClickListener
import ui.multiselect.PlaylistEntry
import ui.multiselect.PlaylistRowsAdapter

class VideoPlaylistAdapter(
    list: ArrayList<ModelPlaylistVideo>?,
    dialog: DialogFragment,
    listener: OnPlaylistClickListener,
    val multiSelect: Boolean
) : PlaylistRowsAdapter<ModelPlaylistVideo>(list, dialog, listener) {
    override fun nameOf(playlist: ModelPlaylistVideo) = playlist.name

    /**
     * Passes the kind and entry through unchanged.
     */
    override fun clickListener(kind: Int, entry: PlaylistEntry): View.OnClickListener =
        ActionClickListener(kind, entry)
}
