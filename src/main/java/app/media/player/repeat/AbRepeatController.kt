package app.media.player.repeat

import android.app.Activity
import android.view.View
import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.services.VideoService

/**
 * The A-B repeat panel: its buttons set point A and point B at the current position. While the
 * service's abRepeat is on and both are set, playback goes back to A on reaching B.
 */
class AbRepeatController(private val activity: Activity, private val service: VideoService, private val panel: View) :
    Runnable {
    var pointA = -1L
    var pointB = -1L

    init {
        panel.tag = this
        panel.findViewById<View>(R.id.btn_point_a).setOnClickListener { pointA = service.player?.currentPosition ?: -1 }
        panel.findViewById<View>(R.id.btn_point_b).setOnClickListener { pointB = service.player?.currentPosition ?: -1 }
        panel.postDelayed(this, CHECK_MS)
    }

    override fun run() {
        // A newer controller of the same panel takes over.
        if (activity.isDestroyed || panel.tag !== this) return
        val player = service.player
        if (service.abRepeat.value == true && pointA >= 0 && pointB > pointA && player != null &&
            player.currentPosition >= pointB
        ) {
            player.seekTo(pointA)
        }
        panel.postDelayed(this, CHECK_MS)
    }

    companion object {
        private const val CHECK_MS = 200L
    }
}
