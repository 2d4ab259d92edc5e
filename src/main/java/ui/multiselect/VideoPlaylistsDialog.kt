/*
 * Shows a dialog listing the video playlists from the database and lets the user start creating a
 * new one. One background job first fetches the playlist LiveData and then the playlist items,
 * storing the items in a field. Only after both reads does it switch to the main thread and
 * observe the playlists for the life of the view, passing each result to the adapter. The create
 * button closes this dialog and opens an AlertDialog whose buttons and show event go to separate
 * listener objects.
 */
package ui.multiselect

import android.app.AlertDialog
import android.os.Bundle
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.rename.CreateVideoPlaylistNegativeListener
import app.rename.CreateVideoPlaylistPositiveListener
import app.rename.VideoDialogShowListener
import app.media.player.video.adapter.VideoPlaylistAdapter
import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.core.database.NixonDatabase
import com.ixroria.nixonplayer.models.ModelPlaylistItemsVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoPlaylistsDialog(
    onPlaylistClickListener: OnPlaylistClickListener,
    private val multiSelect: Boolean
) : DialogFragment() {

    /**
     * Declared above adapter because property initializers run top to bottom, and the adapter's
     * initializer reads this value.
     */
    private val listener = onPlaylistClickListener

    private var playlistsView: RecyclerView? = null
    /** The queries of onViewCreated, cancelled with the view. */
    private var loadJob: Job? = null
    private lateinit var items: List<ModelPlaylistItemsVideo>
    /**
     * Built with the fragment, not the view, so a recreated view attaches the same adapter; it
     * starts from null until setPlaylists supplies rows.
     */
    private var adapter: VideoPlaylistAdapter? = VideoPlaylistAdapter(null, this, listener, multiSelect)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_playlists, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The span covers indices 0 to 9, the exact length of "Playlists"; changing the text means
        // changing the end index, or setSpan throws.
        val tvTitle = SpannableString("Playlists").apply {
            // doubles the size of the whole title
            setSpan(RelativeSizeSpan(2f), 0, 9, 0)
        }

        view.findViewById<TextView>(R.id.tv_title).text = tvTitle//title

        //------------------ LAYOUT------------------//
        playlistsView = view.findViewById(R.id.recycler_view_properties)

        //adapter for the list of playlists
        playlistsView?.adapter = adapter


        //------------------ BINDING------------------//
        // query the database in the background, observe the result on the main thread
        val queryContext = requireContext()
        // The two DAO calls run one after the other on the same IO thread, so observing starts
        // only after both have returned.
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            val playlists = with(queryContext) {
                NixonDatabase.getDatabase(this).playlistDao()
                    .getVideoPlaylists()
            }

            with(queryContext) {
                items =
                    NixonDatabase.getDatabase(this).playlistDao().getVideoPlaylistItems()
            }

            // observe must run on the main thread. viewLifecycleOwner stops the updates once this
            // view is destroyed, and a destroyed view cancels this block first.
            withContext(Dispatchers.Main) {
                playlists.observe(viewLifecycleOwner, Observer {
                    adapter?.setPlaylists(it)
                })
            }

        }

        view.findViewById<View>(R.id.btn_create_playlist)?.setOnClickListener {
            // The playlist dialog closes before the create dialog is built; context?.run then
            // skips the build if no context is attached.
            dismiss()

            context?.run {
                AlertDialog.Builder(this).apply {
                    val input = EditText(this@run).apply {
                        hint = getString(R.string.write_name)
                    }

                    setTitle(getString(R.string.create_new_playlist))
                    setView(input)

                    setPositiveButton(
                        getString(R.string.commit),
                        CreateVideoPlaylistPositiveListener(this@run, input)
                    )

                    setNegativeButton(
                        getString(R.string.cancel),
                        CreateVideoPlaylistNegativeListener()
                    )

                }.create().apply {
                    setOnShowListener(VideoDialogShowListener(this))
                    show()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Each onViewCreated stores a new job in loadJob, so this cancels only the queries started
        // for the view being destroyed.
        loadJob?.cancel()
    }
}
