package app.speed.ui.dialog

import android.app.Activity
import android.view.WindowManager
import app.media.player.common.SeekBarDialog
import com.google.android.exoplayer2.SimpleExoPlayer

/** Picks a playback speed from 0.25x to 2x in quarter steps and sets it on the player. */
class PlaybackSpeedDialog(
    activity: Activity,
    windowManager: WindowManager,
    private val player: SimpleExoPlayer?
) : SeekBarDialog(activity, "Speed", 7, ((player?.playbackParameters?.speed ?: 1f) / 0.25f).toInt() - 1) {

    override fun onChange(progress: Int) {
        player?.setPlaybackSpeed((progress + 1) * 0.25f)
    }
}
