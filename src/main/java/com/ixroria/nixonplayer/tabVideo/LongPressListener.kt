package com.ixroria.nixonplayer.tabVideo

import android.view.View

import app.media.player.common.VolumeDialog

import com.kanyor.mkplayer.R

/**
 * Long-press action picked by h. 0 opens a separate VolumeDialog, not the activity's shared one. 1
 * shows the A-B repeat panel. Both return true so the click listener does not also fire.
 */
class LongPressListener :View.OnLongClickListener{
    private val h :Int
    private val i :Any
    constructor(h: Int, i: Any) {
        this.h = h
        this.i = i
    }

    override fun onLongClick(p0: View?): Boolean {
        when(h){
            0 ->
                (i as VideoPlayerActivity).let {
                    val volumeDialog = VolumeDialog(it)
                    volumeDialog.show()
                    return true
                }


            1 ->
                (i as VideoPlayerActivity).let {
                    it.findViewById<View>(R.id.layout_ab_repeat).visibility = View.VISIBLE
                    return true
                }
            else -> throw IllegalStateException()
        }
    }
}
