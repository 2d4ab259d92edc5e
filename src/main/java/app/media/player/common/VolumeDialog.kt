package app.media.player.common

import android.app.Activity
import android.content.Context
import android.media.AudioManager

/** Sets the music stream volume with its seek bar. */
class VolumeDialog(activity: Activity) : SeekBarDialog(activity, "Volume") {
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    init {
        seekBar.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    override fun onStart() {
        super.onStart()
        seekBar.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    override fun onChange(progress: Int) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
    }
}
