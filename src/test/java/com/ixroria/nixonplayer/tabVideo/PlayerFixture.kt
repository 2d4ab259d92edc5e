package com.ixroria.nixonplayer.tabVideo

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import app.loader.ExternalStorageScanner
import app.rename.PlaylistDialogHelper
import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.core.database.NixonDatabase
import com.ixroria.nixonplayer.freshDatabase
import com.ixroria.nixonplayer.idleUntil
import com.ixroria.nixonplayer.runInBackground
import com.ixroria.nixonplayer.services.VideoService
import com.ixroria.nixonplayer.storageFile
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Stores [names] in one folder through the media library and opens the player on [open] the way
 * Android does: the manifest's ACTION_VIEW filter, the started service's intent, the bound binder.
 */
class PlayerFixture(names: List<String>, open: String, stored: Boolean = true, content: ByteArray = ByteArray(10)) {
    val app = RuntimeEnvironment.getApplication()
    val db: NixonDatabase
    val files: List<File>
    val service: VideoService
    val controller: ActivityController<VideoPlayerActivity>
    val activity: VideoPlayerActivity get() = controller.get()

    init {
        PlaylistDialogHelper.preferences = null
        db = freshDatabase()
        files = names.map { storageFile("Movies/$it", content) }
        if (stored) runInBackground { ExternalStorageScanner(app).scan() }
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(files[names.indexOf(open)]), "video/*")
        val resolved = app.packageManager.resolveActivity(view, 0)!!.activityInfo
        assertEquals(VideoPlayerActivity::class.java.name, resolved.name)
        service = Robolectric.buildService(VideoService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VideoService::class.java), service.onBind(null)
        )
        controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, view.setClassName(app, resolved.name)).setup()
        startService()
        awaitName(open)
    }

    /** Hands the screen's last startService intent to the service, as Android does. */
    fun startService() {
        // Robolectric records the bound intents there too; the started one carries the file.
        service.onStartCommand(shadowOf(app).allStartedServices.last { it.data != null }, 0, 1)
    }

    fun awaitName(name: String) = idleUntil { activity.findViewById<TextView>(R.id.tv_name).text == name }
}
