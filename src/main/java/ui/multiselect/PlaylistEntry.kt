package ui.multiselect

import android.content.Context

/** What a playlist row stands for: its [payload] playlist and the action of a click on it. */
class PlaylistEntry(val context: Context, val payload: Any?, val callbacks: Callbacks?) {
    interface Callbacks {
        fun onActionClick()
    }
}

typealias MusicPlaylistEntry = PlaylistEntry
