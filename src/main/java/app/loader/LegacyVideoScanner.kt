package app.loader

import android.content.Context
import java.io.File

internal class LegacyVideoScanner(
    private val context: Context,
) {
    suspend fun scan() {
        context.getExternalFilesDirs(null).forEach {
            // Storage volume root: the path up to its "Android" folder
            val mountPoint = it?.absolutePath?.substring(0, it.absolutePath.indexOf("Android"))
            if (mountPoint != null) LegacyMediaLoader.loadVideos(File(mountPoint))
        }
        // Runs once, after all volumes, on the caller's dispatcher.
        LoaderState.videoLoading.postValue(false)
    }
}
