package com.ixroria.nixonplayer.tabVideo

import android.view.ViewTreeObserver

import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Unregisters itself from layout's observer on the first global layout and does nothing else.
 */
class OneShotLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
   private val layout :ConstraintLayout

    constructor(layout: ConstraintLayout) {
        this.layout = layout
    }

    override fun onGlobalLayout() {

        layout.viewTreeObserver.removeOnGlobalLayoutListener(this);
    }
}
