package app.media.player.ui

import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize
import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.models.ModelVideo
import com.ixroria.nixonplayer.tabVideo.VideoPlayerActivity

/** Makes the playing video the screen's current one and shows its name. */
class NowPlayingObserver(private val activity: VideoPlayerActivity) : Observer<ModelVideo?> {
    override fun onChanged(value: ModelVideo?) {
        activity.currentVideo = value
        activity.findViewById<TextView>(R.id.tv_name).text = value?.name
    }
}

/** Fits the surface to a new video size, as a configuration change does. */
class VideoSizeObserver(private val activity: VideoPlayerActivity) : Observer<VideoSize> {
    override fun onChanged(value: VideoSize) {
        if (value.width == 0 || value.height == 0) return
        activity.scaleMode = VideoPlayerActivity.ScaleMode.HundredPercent
        activity.applyScaleMode(false)
    }
}

/** Keeps the screen on while a video is loaded. */
class PlaybackStateObserver(private val activity: VideoPlayerActivity) : Observer<Int> {
    override fun onChanged(value: Int) {
        if (value == Player.STATE_READY || value == Player.STATE_BUFFERING) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
