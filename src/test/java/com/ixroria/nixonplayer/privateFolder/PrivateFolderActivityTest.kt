/*
 * Exercises the private-folder screens under Robolectric against real files in the app's external
 * files directories Pri_vid, Pri_Img and Pri_aud. Each test builds either the launcher screen,
 * after checking it is the package's launch target, or the lister directly from an intent. It then
 * feeds the screen clicks and activity results and inspects the files, rows, toasts and
 * preferences that follow. Rows are read through the RecyclerView's view holders, so a test waits
 * with loaded before calling rows. The settings test follows the launcher's menu into the settings
 * screen and flips a stored switch.
 */
package com.ixroria.nixonplayer.privateFolder

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.idleUntil
import com.ixroria.nixonplayer.storageFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrivateFolderActivityTest {
    /**
     * The application whose external files directories every test writes into and reads back.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Creates the file called name inside the folder's external files directory, with three bytes
     * by default, and returns it, so a test can plant private content before a screen lists it.
     */
    private fun privateFile(folder: String, name: String, bytes: ByteArray = byteArrayOf(1, 2, 3)) =
        File(app.getExternalFilesDir(folder), name).apply { writeBytes(bytes) }

    /**
     * Builds the screen from the package's launch intent rather than by class, and the assertion
     * first proves that this intent resolves to PrivateFolderActivity.
     */
    private fun launcher(): PrivateFolderActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(PrivateFolderActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(PrivateFolderActivity::class.java, launch).setup().get()
    }

    /**
     * Builds and sets up the lister from whatever intent a test or the launcher supplies, so the
     * folder it shows comes from that intent's extras.
     */
    private fun lister(intent: Intent) = Robolectric.buildActivity(PrivateListerActivity::class.java, intent).setup().get()

    /**
     * Maps every adapter position to its bound row view. findViewHolderForAdapterPosition gives
     * null for a position not yet laid out, so the !! fails unless loaded has waited first. A null
     * adapter yields an empty list.
     */
    private fun rows(lister: PrivateListerActivity): List<TextView> {
        val list = lister.recyclerView
        return (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it)!!.itemView as TextView }
    }

    /**
     * Waits until the adapter holds count items and the last of them has a view holder, so every
     * row that rows will read is bound. Call it with a count of at least one.
     */
    private fun loaded(lister: PrivateListerActivity, count: Int) = idleUntil {
        lister.recyclerView.adapter?.itemCount == count && lister.recyclerView.findViewHolderForAdapterPosition(count - 1) != null
    }

    @Test
    fun launcherShowsHowManyFilesEachFolderHolds() {
        privateFile("Pri_vid", "a")
        privateFile("Pri_vid", "b")
        privateFile("Pri_Img", "c")

        val activity = launcher()

        // The counts arrive after setup, so the test waits on the video text. The expected strings
        // keep the plural noun even for 1 and 0.
        idleUntil { activity.videoCountView.text == "2 Videos" }
        assertEquals("1 Images", activity.imageCountView.text)
        assertEquals("0 Audios", activity.audioCountView.text)
    }

    @Test
    fun eachCategoryOpensTheListerOfItsFolder() {
        // mapOf keeps insertion order, so the clicks go video, image, audio. Each iteration plants
        // its file just before its click, so the lister finds exactly one row.
        val folders = mapOf(R.id.layout_video to "Pri_vid", R.id.layout_image to "Pri_Img", R.id.layout_audio to "Pri_aud")
        val titles = mapOf("Pri_vid" to "Private Videos", "Pri_Img" to "Private Images", "Pri_aud" to "Private Audios")
        val activity = launcher()
        for ((id, folder) in folders) {
            privateFile(folder, "in_$folder")
            activity.findViewById<View>(id).performClick()
            // The intent the click started is taken from the shadow and handed to a freshly built
            // lister, as the system would do.
            val lister = lister(shadowOf(activity).nextStartedActivity)
            loaded(lister, 1)
            assertEquals(titles[folder], lister.title)
            assertEquals("in_$folder", rows(lister).single().text)
        }
    }

    @Test
    fun pickedFilesMoveIntoTheirPrivateFolderWithoutExtension() {
        val activity = launcher()
        val picks = mapOf(R.id.layoutAddImage to "Pri_Img", R.id.layoutAddAudio to "Pri_aud", R.id.layoutAddVideo to "Pri_vid")
        for ((id, folder) in picks) {
            // Each pick is a content URI whose last segment is the folder name plus .bin, e.g.
            // Pri_Img.bin. Its stream yields the bytes of the folder name.
            val uri = Uri.parse("content://picker/document/$folder.bin")
            shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(folder.toByteArray()))
            activity.findViewById<View>(id).performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult
            // Replying to the pick request with RESULT_OK and the picked URI makes the screen copy
            // the stream.
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
            // The copy lands under the name without its extension: Pri_Img.bin becomes Pri_Img
            // inside the Pri_Img folder.
            assertArrayEquals(folder.toByteArray(), File(app.getExternalFilesDir(folder), folder).readBytes())
        }
    }

    /**
     * Reads the text of each file in the folder into a set, so the check ignores whatever names
     * the moves chose and compares only contents.
     */
    private fun contents(folder: String) = app.getExternalFilesDir(folder)!!.listFiles()!!.map { it.readText() }.toSet()

    @Test
    fun filesOfTheSameNameMovedInAreAllKept() {
        val activity = launcher()
        // clip.mp4 and clip.mkv both lose their extension and reach the same name, clip, so the
        // second move must not overwrite the first.
        for (name in listOf("clip.mp4", "clip.mkv")) {
            val uri = Uri.parse("content://picker/document/$name")
            shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(name.toByteArray()))
            activity.findViewById<View>(R.id.layoutAddVideo).performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // This lister is built directly with private_type 90 and gets its request-code-13 results
        // through direct onActivityResult calls. The two song.mp3 files from Music and Download
        // collide in the same way.
        val lister = lister(Intent(app, PrivateListerActivity::class.java).putExtra("private_type", 90))
        for (folder in listOf("Music", "Download")) {
            val song = storageFile("$folder/song.mp3", folder.toByteArray())
            lister.onActivityResult(13, Activity.RESULT_OK, Intent().setData(Uri.fromFile(song)))
        }

        // Each file holds its source name or source folder as text, so two distinct texts prove
        // that both files survived.
        assertEquals(setOf("clip.mp4", "clip.mkv"), contents("Pri_vid"))
        assertEquals(setOf("Music", "Download"), contents("Pri_aud"))
    }

    @Test
    fun listerMovesANameWithoutDotAndKeepsWhatItCannotMove() {
        // A lister with private_type 70 moves request-code-11 results into Pri_vid, as the later
        // check on Pri_vid/clip shows.
        val lister = lister(Intent(app, PrivateListerActivity::class.java).putExtra("private_type", 70))
        // A content URI that no registered stream answers cannot be read, so the move is refused
        // with a toast.
        lister.onActivityResult(11, Activity.RESULT_OK, Intent().setData(Uri.parse("content://nowhere/document/1")))
        assertEquals("This file can't be moved", ShadowToast.getTextOfLatestToast())

        // A source named without any dot keeps its whole name: Movies/clip ends up as
        // Pri_vid/clip, and the source is deleted.
        val bare = storageFile("Movies/clip", byteArrayOf(4))
        lister.onActivityResult(11, Activity.RESULT_OK, Intent().setData(Uri.fromFile(bare)))
        assertFalse(bare.exists())
        assertArrayEquals(byteArrayOf(4), File(app.getExternalFilesDir("Pri_vid"), "clip").readBytes())

        // A file where the private folder should be makes the copy fail.
        File(app.getExternalFilesDir(null), "Pri_aud").writeText("")
        // getExternalFilesDir creates the directory it returns, and this test has not yet asked
        // for Pri_aud, so the plain file written above occupies that path. The failed copy must
        // leave the source bytes in place and show no success toast.
        val song = storageFile("Music/song.mp3", byteArrayOf(5))
        lister.onActivityResult(13, Activity.RESULT_OK, Intent().setData(Uri.fromFile(song)))
        assertArrayEquals(byteArrayOf(5), song.readBytes())
        assertTrue(ShadowToast.getTextOfLatestToast() != "Moved to private folder")
    }

    @Test
    fun clickingAFileMovesItOutOfThePrivateFolder() {
        // Three known bytes let the test match what reaches the export target.
        val file = privateFile("Pri_vid", "clip", byteArrayOf(7, 8, 9))
        val lister = lister(Intent(app, PrivateListerActivity::class.java).putExtra("private_type", 70))
        loaded(lister, 1)

        rows(lister).single().performClick()
        // Clicking a row starts an export request with code 14 and MIME type video/mp4 for this
        // extensionless file in Pri_vid.
        val export = shadowOf(lister).nextStartedActivityForResult
        assertEquals(14, export.requestCode)
        assertEquals("video/mp4", export.intent.type)
        val target = Uri.parse("content://picker/document/out.mp4")
        val written = ByteArrayOutputStream()
        // The target URI's output stream is an in-memory buffer, so the written bytes can be
        // compared afterwards.
        shadowOf(app.contentResolver).registerOutputStream(target, written)
        shadowOf(lister).receiveResult(export.intent, Activity.RESULT_OK, Intent().setData(target))

        // After the export result the row disappears, the bytes are in the buffer, the private
        // file is deleted and a toast confirms the move.
        idleUntil { lister.recyclerView.adapter?.itemCount == 0 }
        assertArrayEquals(byteArrayOf(7, 8, 9), written.toByteArray())
        assertFalse(file.exists())
        assertEquals("Moved out of Private", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletingSelectedRowsDeletesTheirFiles() {
        val kept = privateFile("Pri_aud", "kept")
        val deleted = privateFile("Pri_aud", "deleted")
        val lister = lister(Intent(app, PrivateListerActivity::class.java).putExtra("private_type", 90))
        loaded(lister, 2)
        // The delete bar stays hidden until a row is selected.
        assertEquals(View.GONE, lister.deleteLayout.visibility)

        // A long click selects only the row named deleted. Clicking the bar then removes that
        // file, leaving one row and the kept file.
        rows(lister).first { it.text == "deleted" }.performLongClick()
        assertEquals(View.VISIBLE, lister.deleteLayout.visibility)
        lister.deleteLayout.performClick()

        loaded(lister, 1)
        assertFalse(deleted.exists())
        assertTrue(kept.exists())
    }

    @Test
    fun listerWithoutTypeLoadsNothing() {
        privateFile("Pri_vid", "clip")
        // The intent carries no private_type extra at all.
        val lister = lister(Intent(app, PrivateListerActivity::class.java))
        // The wait condition is true from the start. Afterwards the adapter is still null and the
        // title is still the app name, which shows nothing was loaded.
        idleUntil { true }
        assertNull(lister.recyclerView.adapter)
        assertEquals(app.getString(R.string.app_name), lister.title)
    }

    @Test
    fun settingsItemOpensThePlayerSettings() {
        val activity = launcher()
        // The settings item starts PrivateFolderSettings, and the test builds the settings screen
        // from that very intent.
        shadowOf(activity).clickMenuItem(R.id.item_settings)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PrivateFolderSettings::class.java.name, started.component!!.className)
        val settings = Robolectric.buildActivity(PrivateFolderSettings::class.java, started).setup().get()
        val fragment = settings.supportFragmentManager.fragments.single() as PrivateFolderSettings.SettingsFragment

        // getBoolean with a default of true returns false after one click, which shows the click
        // stored false under the zoom key.
        fragment.findPreference<SwitchPreferenceCompat>(app.getString(R.string.key_zoom))!!.performClick()

        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_zoom), true))
        // The remaining four keys only need to exist in the fragment's preference hierarchy.
        for (key in listOf(R.string.key_pan, R.string.key_rotate, R.string.key_orientation, R.string.key_save_brighness)) {
            assertTrue(fragment.findPreference<androidx.preference.Preference>(app.getString(key)) != null)
        }
    }
}
