package com.ixroria.nixonplayer.listeners

import android.app.Activity

/** Told how an operation ended; handed in by the caller. */
interface StatusListener {
    fun onSuccess(activity: Activity, message: String)
    fun onFailure(activity: Activity, message: String)
}
