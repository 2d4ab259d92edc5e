package ui.multiselect

/** Told which playlist a row of a playlists dialog stands for when it is clicked. */
interface OnPlaylistClickListener {
    fun onPlaylistClick(playlist: Any)
}
