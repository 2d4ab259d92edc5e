package com.ixroria.nixonplayer.tabVideo

import android.widget.ImageView
import androidx.lifecycle.Observer
import com.kanyor.mkplayer.R

/**
 * Observer picked by code. 0 (abRepeat) shows the flag as the A-B button's activated state. 1
 * (isPlaying) refreshes the picture-in-picture actions.
 */
class LiveDataObserver<T>(private val code: Int, private val activity: VideoPlayerActivity) : Observer<T> {
    override fun onChanged(value: T) {
        when (code) {
            0 -> activity.findViewById<ImageView>(R.id.btn_ab_repeat).isActivated = value == true
            1 -> activity.updatePictureInPictureActions()
            else -> throw IllegalStateException()
        }
    }
}
