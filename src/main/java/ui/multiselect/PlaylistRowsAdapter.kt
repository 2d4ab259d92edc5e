/*
 * A base RecyclerView adapter for playlist rows of type T. Subclasses supply the shown name and
 * the two click listeners. This class inflates each row and builds a PlaylistEntry whose action
 * reports the playlist to the listener and dismisses the dialog. It then wires the row and its
 * options button to listeners made from that entry.
 */
package ui.multiselect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.kanyor.mkplayer.R

/**
 * One row per playlist with its name. A row's click tells [listener] and closes [dialog]; its
 * options control opens the playlist's dialog.
 */
abstract class PlaylistRowsAdapter<T : Any>(
    private var playlists: List<T>?,
    private val dialog: DialogFragment,
    private val listener: OnPlaylistClickListener,
) : RecyclerView.Adapter<PlaylistRowsAdapter.Row>() {

    class Row(view: View) : RecyclerView.ViewHolder(view)

    abstract fun nameOf(playlist: T): String

    /** Kind 0 runs the entry's action, kind 1 opens its dialog. */
    abstract fun clickListener(kind: Int, entry: PlaylistEntry): View.OnClickListener

    /**
     * Replaces the whole list and rebinds every row, with no per-item change events.
     */
    fun setPlaylists(list: List<T>) {
        playlists = list
        notifyDataSetChanged()
    }

    /**
     * A null list shows as empty.
     */
    override fun getItemCount() = playlists?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        // Rows are bound only while getItemCount is above zero, so playlists is not null here.
        val playlist = playlists!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = nameOf(playlist)
        // A new entry is built on each bind, so a recycled row only holds callbacks for its
        // current playlist. requireActivity needs the dialog to be attached while rows bind.
        val entry = PlaylistEntry(dialog.requireActivity(), playlist, object : PlaylistEntry.Callbacks {
            override fun onActionClick() {
                listener.onPlaylistClick(playlist)
                dialog.dismiss()
            }
        })
        holder.itemView.setOnClickListener(clickListener(0, entry))
        holder.itemView.findViewById<View>(R.id.btn_options).setOnClickListener(clickListener(1, entry))
    }
}
