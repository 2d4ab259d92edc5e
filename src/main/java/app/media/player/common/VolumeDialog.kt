/*
 * Volume dialog for the music stream. The seek bar runs from 0 to the stream's maximum volume, and
 * every move sets that volume directly.
 */
package app.media.player.common

import android.app.Activity
import android.content.Context
import android.media.AudioManager

/** Sets the music stream volume with its seek bar. */
class VolumeDialog private constructor(activity: Activity, private val audioManager: AudioManager) : SeekBarDialog(
    activity, "Volume",
    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
) {
    /**
     * Looks up the AudioManager once, so the superclass call and later callbacks share it.
     */
    constructor(activity: Activity) : this(activity, activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    override fun onStart() {
        super.onStart()
        // Reads the volume again each time the dialog is shown, because it can change between
        // showings.
        seekBar.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    override fun onChange(progress: Int) {
        // Flags 0 sets the level without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
    }
}
