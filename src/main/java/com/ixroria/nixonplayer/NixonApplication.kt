/*
 * Hands LegacyMediaLoader a DatabaseMediaSink, raises both loading flags in LoaderState, then
 * starts the external storage scan in a coroutine on the IO dispatcher.
 */
package com.ixroria.nixonplayer

import android.app.Application
import app.loader.ExternalStorageScanner
import app.loader.LegacyMediaLoader
import app.loader.LoaderState
import app.rename.db.DatabaseMediaSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Starts the media scan that fills NixonDatabase when the app starts. */
class NixonApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LegacyMediaLoader.mediaSink = DatabaseMediaSink(this)
        LoaderState.musicLoading.value = true
        LoaderState.videoLoading.value = true
        // The scan runs off the main thread, and onCreate returns without waiting for it.
        CoroutineScope(Dispatchers.IO).launch {
            ExternalStorageScanner(this@NixonApplication).scan()
        }
    }
}
