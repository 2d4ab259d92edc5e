package app.loader

import android.app.Activity
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.rename.RenameCoroutine
import com.ixroria.nixonplayer.core.database.NixonDatabase
import com.ixroria.nixonplayer.freshDatabase
import com.ixroria.nixonplayer.listeners.StatusListener
import com.ixroria.nixonplayer.privateFolder.PrivateFolderActivity
import com.ixroria.nixonplayer.runInBackground
import com.ixroria.nixonplayer.storageFile
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MediaLibraryTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var db: NixonDatabase

    @Before
    fun setUp() {
        db = freshDatabase()
    }

    private fun rows(sql: String): List<String> = db.openHelper.readableDatabase.query(sql).use { c ->
        (0 until c.count).map { c.moveToPosition(it); c.getString(0) }
    }

    @Test
    fun scanStoresMediaOnceAndSkipsExcludedPlaces() {
        val clip = storageFile("Movies/clip.mp4", ByteArray(123))
        storageFile("Music/song.mp3")
        storageFile("Android/data/other.app/cache.mp4")
        storageFile(".hidden/secret.mp4")
        storageFile("WhatsApp/Media/.Statuses/status.mp4")
        storageFile("Documents/notes.txt")

        runInBackground { ExternalStorageScanner(app).scan() }
        runInBackground { ExternalStorageScanner(app).scan() }

        assertEquals(listOf("clip.mp4", "status.mp4"), rows("SELECT name FROM videos ORDER BY name"))
        assertEquals(listOf("song.mp3"), rows("SELECT name FROM musics"))
        val stored = db.dao().getVideosInFolder(clip.parent!!).single()
        assertEquals("Movies", stored.folderName)
        assertEquals(clip.absolutePath, stored.fullPath)
        assertEquals(123L, stored.size)
    }

    @Test
    fun videoScanStoresVideosOnly() {
        storageFile("Movies/clip.mkv")
        storageFile("Music/song.mp3")

        runInBackground { LegacyVideoScanner(app).scan() }

        assertEquals(listOf("clip.mkv"), rows("SELECT name FROM videos"))
        assertEquals(emptyList<String>(), rows("SELECT name FROM musics"))
    }

    private class Recorder : StatusListener {
        val messages = ArrayList<String>()
        override fun onSuccess(activity: Activity, message: String) { messages.add(message) }
        override fun onFailure(activity: Activity, message: String) { messages.add(message) }
    }

    @Test
    fun renameMovesTheFileAndUpdatesItsRow() {
        val clip = storageFile("Movies/clip.mp4")
        runInBackground { ExternalStorageScanner(app).scan() }
        val video = db.dao().getVideosInFolder(clip.parent!!).single()
        val activity = Robolectric.buildActivity(PrivateFolderActivity::class.java).setup().get()
        val listener = Recorder()

        runInBackground { RenameCoroutine(activity, DocumentFile.fromFile(clip), "renamed.mp4", video, listener)() }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)

        assertFalse(clip.exists())
        assertTrue(File(clip.parent, "renamed.mp4").exists())
        val row = db.dao().getVideosInFolder(clip.parent!!).single()
        assertEquals("renamed.mp4", row.name)
        assertEquals(File(clip.parent, "renamed.mp4").path, row.fullPath)
        assertEquals(listOf("Operation successful"), listener.messages)
        assertEquals("Renaming in progress", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "21" })
    }

    @Test
    fun renameLeavesAnItemThatIsNeitherVideoNorMusicAlone() {
        val clip = storageFile("Movies/clip.mp4")
        val activity = Robolectric.buildActivity(PrivateFolderActivity::class.java).setup().get()
        val listener = Recorder()
        val unwritable = DocumentFile.fromSingleUri(activity, Uri.parse("content://nowhere/document/1"))!!

        runInBackground { RenameCoroutine(activity, unwritable, "renamed.mp4", "not media", listener)() }

        assertTrue(clip.exists())
        assertEquals(emptyList<String>(), listener.messages)
    }
}
