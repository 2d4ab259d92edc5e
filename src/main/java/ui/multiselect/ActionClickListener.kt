package ui.multiselect

import android.app.Activity
import android.view.View
import app.rename.MediaPathResolver

// Kind 0 runs the entry's action callback, kind 1 opens the entry's dialog
class ActionClickListener(val kind: Int, val target: Any)  : View.OnClickListener {
    override fun onClick(view: View) {
        // Both kinds cast target to PlaylistEntry, so any other type throws ClassCastException,
        // and kinds other than 0 and 1 throw.
        when(kind) {
            0 -> {
                (target as PlaylistEntry).callbacks?.onActionClick()
            }
            1 -> {
                (target as PlaylistEntry).let {
                    MediaPathResolver.showDialog(it.context as Activity, it.payload)
                }

            }
            else -> throw NullPointerException()
        }

    }

}
