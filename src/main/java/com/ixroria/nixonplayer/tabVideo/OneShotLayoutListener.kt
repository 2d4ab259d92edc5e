package com.ixroria.nixonplayer.tabVideo

import android.view.ViewTreeObserver

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Unregisters itself from h's observer on the first global layout and does nothing else.
 */
class OneShotLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
   private val h :ConstraintLayout

    constructor(h: ConstraintLayout) {
        this.h = h
    }

    override fun onGlobalLayout() {

        val mainLayout = h
        mainLayout.viewTreeObserver.removeOnGlobalLayoutListener(this);
    }
}
