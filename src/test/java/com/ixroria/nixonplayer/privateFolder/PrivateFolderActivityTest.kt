package com.ixroria.nixonplayer.privateFolder

import android.widget.TextView
import com.kanyor.mkplayer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrivateFolderActivityTest {

    @Test
    fun launcherStartsWithItsLayout() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(PrivateFolderActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(PrivateFolderActivity::class.java, launch).setup().get()
        assertNotNull(activity.findViewById<TextView>(R.id.tv_video_count))
        assertEquals("Private Folder", activity.title)
    }
}
