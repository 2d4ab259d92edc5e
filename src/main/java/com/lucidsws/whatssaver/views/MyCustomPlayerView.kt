package com.lucidsws.whatssaver.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.exoplayer2.ui.PlayerView

/** The player screen's PlayerView; its controller layout holds the screen's control buttons. */
class MyCustomPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PlayerView(context, attrs)
