package com.ixroria.nixonplayer.tabVideo

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import com.kanyor.mkplayer.R

/**
 * Runs one of three hide actions picked by code. 0 hides the seek overlays. 1 hides the volume
 * and brightness indicators and clears tv_seeking. 2 hides the activity's volume dialog. Any
 * other code throws when run.
 */
class HideOverlaysTask:Runnable {
    private val code :Int
    private val activity :VideoPlayerActivity
    constructor(code: Int, activity: VideoPlayerActivity) {
        this.code = code
        this.activity = activity
    }

    override fun run() {
        when(code){
            0 ->
                activity.let {
                    it.findViewById<View>(R.id.view_forward).visibility = View.GONE
                    it.findViewById<View>(R.id.view_rewind).visibility = View.GONE
                }
            1 ->
                activity.let {
                    // Any of these views missing from the layout just stops the remaining hides.
                    try {
                        it.findViewById<SeekBar>(R.id.seekbar_volume).visibility = View.GONE
                        it.findViewById<SeekBar>(R.id.seekbar_brightness).visibility = View.GONE
                        it.findViewById<TextView>(R.id.tv_seeking).visibility = View.GONE
                        it.findViewById<TextView>(R.id.tv_brightness).visibility = View.GONE
                        it.findViewById<TextView>(R.id.tv_volume).visibility = View.GONE

                        it.findViewById<TextView>(R.id.tv_seeking).text = ""
                    } catch (_: Exception) {
                    }
                }
            2 ->
                activity.let {
                    it.volumeDialog.hide()
                }
            else -> {
                throw IllegalStateException()
            }
        }
    }
}
