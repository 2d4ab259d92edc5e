package ui.multiselect

import android.app.Activity
import android.view.View
import app.rename.MediaPathResolver

// Kind 0 runs the entry's action callback, kind 1 opens the entry's dialog
class SecondaryActionClickListener(val kind: Int, val target: MusicPlaylistEntry) : View.OnClickListener {
    override fun onClick(view: View) {
        // Kinds other than 0 and 1 throw.
        when (kind) {
            0 -> {
                target.callbacks?.onActionClick()
            }
            1 -> {
                target.let {
                    MediaPathResolver.showDialog(it.context as Activity, it.payload)
                }
            }
            else -> throw NullPointerException()
        }
    }
}
