package com.ixroria.nixonplayer.tabVideo

import android.view.View

import app.media.player.common.VolumeDialog

import com.kanyor.mkplayer.R

/**
 * Long-press action picked by code. 0 opens a separate VolumeDialog, not the activity's shared one. 1
 * shows the A-B repeat panel. Both return true so the click listener does not also fire.
 */
class LongPressListener :View.OnLongClickListener{
    private val code :Int
    private val activity :VideoPlayerActivity
    constructor(code: Int, activity: VideoPlayerActivity) {
        this.code = code
        this.activity = activity
    }

    override fun onLongClick(view: View?): Boolean {
        when(code){
            0 ->
                activity.let {
                    val volumeDialog = VolumeDialog(it)
                    volumeDialog.show()
                    return true
                }


            1 ->
                activity.let {
                    it.findViewById<View>(R.id.layout_ab_repeat).visibility = View.VISIBLE
                    return true
                }
            else -> throw IllegalStateException()
        }
    }
}
