/*
 * Listeners for the playlist-name dialogs. The positive listeners trim the typed name and insert a
 * playlist on the IO dispatcher, and the negative listener dismisses the dialog. The show listener
 * ties the create button to the text, and the video names are aliases of the music negative and
 * show classes.
 */
package app.rename

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.ixroria.nixonplayer.core.database.NixonDatabase
import com.ixroria.nixonplayer.models.ModelPlaylistMusic
import com.ixroria.nixonplayer.models.ModelPlaylistVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Stores a music playlist named by [input]. */
class CreateMusicPlaylistPositiveListener(private val context: Context, private val input: EditText) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The name is trimmed, so "  Road trip " is stored as "Road trip".
        val name = input.text.toString().trim()
        // The insert runs off the main thread, and the click returns without waiting for it.
        CoroutineScope(Dispatchers.IO).launch {
            NixonDatabase.getInstance(context).playlistDao().insertMusicPlaylist(ModelPlaylistMusic(0, name))
        }
    }
}

/** Stores a video playlist named by [input]. */
class CreateVideoPlaylistPositiveListener(private val context: Context, private val input: EditText) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val name = input.text.toString().trim()
        CoroutineScope(Dispatchers.IO).launch {
            NixonDatabase.getInstance(context).playlistDao().insertVideoPlaylist(ModelPlaylistVideo(0, name))
        }
    }
}

/** Closes the name dialog. */
class CreateMusicPlaylistNegativeListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

typealias CreateVideoPlaylistNegativeListener = CreateMusicPlaylistNegativeListener

/** Keeps the name dialog's create button disabled while the name is blank. */
class MusicDialogShowListener(private val dialog: AlertDialog) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface) {
        // The button only exists once the dialog is shown, which is why this runs in onShow.
        val create = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // If the dialog has no EditText in its views, the button is left as it is.
        val input = findInput(dialog.window!!.decorView) ?: return
        create.isEnabled = input.text.isNotBlank()
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only text such as "   " keeps the create button disabled.
                create.isEnabled = !s.isNullOrBlank()
            }
        })
    }

    /**
     * Searches depth-first and returns the first EditText found, checking each child's subtree in
     * order.
     */
    private fun findInput(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findInput(group.getChildAt(it)) } }
}

typealias VideoDialogShowListener = MusicDialogShowListener
