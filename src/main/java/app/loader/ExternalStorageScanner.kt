/*
 * Loads videos and music from the root of each external storage volume, then on the main thread
 * notifies the optional callback, sends a broadcast and clears both loading flags.
 */
package app.loader

import android.content.Context
import android.content.Intent
import app.rename.ScanCallback
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExternalStorageScanner(
    private val context: Context,
    private val onFinished: ScanCallback? = null,
) {
    suspend fun scan() {
        // Entries can be null for volumes that are unavailable; the safe calls make mountPoint
        // null so those are skipped.
        context.getExternalFilesDirs(null).forEach {
            // Storage volume root: the path up to its "Android" folder
            val mountPoint = it?.absolutePath?.substring(0, it.absolutePath.indexOf("Android"))
            if (mountPoint != null) LegacyMediaLoader.loadVideosAndMusics(context.applicationContext, File(mountPoint))
        }
        // Runs only after the loop has visited every volume.
        withContext(Dispatchers.Main) {
            onFinished?.onScanFinished()
            context.sendBroadcast(Intent("19"))
            LoaderState.musicLoading.postValue(false)
            LoaderState.videoLoading.postValue(false)
        }
    }
}
