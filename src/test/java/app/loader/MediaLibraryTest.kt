/*
 * Robolectric tests of the media library. They check which files the storage scanners store and
 * what the stored rows hold, and they rename a stored video through RenameCoroutine, both on the
 * file itself and through document trees granted to the app. Each test starts from freshDatabase,
 * which waits for the scan the app started and then puts its own database in place as the shared
 * instance. Background work runs through runInBackground while the main looper keeps turning.
 * FolderDocumentsProvider serves real folders as documents for the tree rename.
 */
package app.loader

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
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

    /**
     * Runs raw SQL on the test database and returns the first column of each row as text, in
     * cursor order, so the query's ORDER BY sets the order.
     */
    private fun rows(sql: String): List<String> = db.openHelper.readableDatabase.query(sql).use { c ->
        (0 until c.count).map { c.moveToPosition(it); c.getString(0) }
    }

    @Test
    fun scanStoresMediaOnceAndSkipsExcludedPlaces() {
        // Gives the clip 123 bytes so its stored size can be checked; the other files get the
        // default ten bytes.
        val clip = storageFile("Movies/clip.mp4", ByteArray(123))
        storageFile("Music/song.mp3")
        // Expected result: the Android/data file and the file in a dot-named top folder are left
        // out, while the status clip under a dot-named folder deeper down is kept. The text file
        // is stored as neither video nor music.
        storageFile("Android/data/other.app/cache.mp4")
        storageFile(".hidden/secret.mp4")
        storageFile("WhatsApp/Media/.Statuses/status.mp4")
        storageFile("Documents/notes.txt")

        // Scanning twice checks that the second pass adds no duplicate rows for the same paths.
        runInBackground { ExternalStorageScanner(app).scan() }
        runInBackground { ExternalStorageScanner(app).scan() }

        assertEquals(listOf("clip.mp4", "status.mp4"), rows("SELECT name FROM videos ORDER BY name"))
        assertEquals(listOf("song.mp3"), rows("SELECT name FROM musics"))
        // The folder lookup uses the clip's parent path; folderName is that folder's last segment,
        // Movies.
        val stored = db.dao().getVideosInFolder(clip.parent!!).single()
        assertEquals("Movies", stored.folderName)
        assertEquals(clip.absolutePath, stored.fullPath)
        assertEquals(123L, stored.size)
    }

    /**
     * LegacyVideoScanner alone fills videos and leaves musics empty, even with an mp3 present.
     */
    @Test
    fun videoScanStoresVideosOnly() {
        storageFile("Movies/clip.mkv")
        storageFile("Music/song.mp3")

        runInBackground { LegacyVideoScanner(app).scan() }

        assertEquals(listOf("clip.mkv"), rows("SELECT name FROM videos"))
        assertEquals(emptyList<String>(), rows("SELECT name FROM musics"))
    }

    /**
     * Collects both success and failure messages in one list, so tests can compare the exact
     * sequence.
     */
    private class Recorder : StatusListener {
        val messages = ArrayList<String>()
        override fun onSuccess(activity: Activity, message: String) { messages.add(message) }
        override fun onFailure(activity: Activity, message: String) { messages.add(message) }
    }

    /**
     * Renames a scanned clip through a writable file-backed DocumentFile, then checks the file on
     * disk, the row, the listener, the latest toast and a broadcast with action 21.
     */
    @Test
    fun renameMovesTheFileAndUpdatesItsRow() {
        val clip = storageFile("Movies/clip.mp4")
        runInBackground { ExternalStorageScanner(app).scan() }
        val video = db.dao().getVideosInFolder(clip.parent!!).single()
        // The rename needs a live activity, so PrivateFolderActivity is built and resumed.
        val activity = Robolectric.buildActivity(PrivateFolderActivity::class.java).setup().get()
        val listener = Recorder()

        // The coroutine object is invoked directly, and its work runs on IO.
        runInBackground { RenameCoroutine(activity, DocumentFile.fromFile(clip), "renamed.mp4", video, listener)() }
        // Advances the main looper by a second so that anything the rename posted there has run
        // before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)

        assertFalse(clip.exists())
        assertTrue(File(clip.parent, "renamed.mp4").exists())
        // single() also confirms the rename updated the existing row and did not add a second one.
        val row = db.dao().getVideosInFolder(clip.parent!!).single()
        assertEquals("renamed.mp4", row.name)
        assertEquals(File(clip.parent, "renamed.mp4").path, row.fullPath)
        assertEquals(listOf("Operation successful"), listener.messages)
        assertEquals("Renaming in progress", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "21" })
    }

    /**
     * The DocumentFile passed in points at an authority with no registered provider, so the file
     * can only be renamed through a granted tree. The row must still end up named after the
     * renamed file.
     */
    @Test
    fun renameThroughGrantedTreesNamesTheRowAfterTheRenamedFile() {
        val clip = storageFile("Movies/clip.mp4")
        runInBackground { ExternalStorageScanner(app).scan() }
        val video = db.dao().getVideosInFolder(clip.parent!!).single()
        val activity = Robolectric.buildActivity(PrivateFolderActivity::class.java).setup().get()
        // Registers the provider under the authority folders, which the tree URIs below use.
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create("folders")
        // Grants write access to two trees: the storage root that holds Movies, and the app's
        // cache folder.
        for (tree in listOf(clip.parentFile!!.parentFile!!, app.cacheDir)) {
            // The tree's document id is the folder's path, which is how FolderDocumentsProvider
            // reads ids back.
            val uri = DocumentsContract.buildTreeDocumentUri("folders", tree.path)
            app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        val unwritable = DocumentFile.fromSingleUri(activity, Uri.parse("content://nowhere/document/1"))!!

        runInBackground { RenameCoroutine(activity, unwritable, "renamed.mp4", video, Recorder())() }

        assertTrue(File(clip.parent, "renamed.mp4").exists())
        assertEquals("renamed.mp4", db.dao().getVideosInFolder(clip.parent!!).single().name)
    }

    /** Serves this machine's folders as document trees; a document's id is its path. */
    class FolderDocumentsProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply {
                // A document id is an absolute path, so it turns straight back into a File.
                val file = File(DocumentsContract.getDocumentId(uri))
                // A URI ending in children lists the folder's files; any other URI describes the
                // document alone.
                val files = if (uri.lastPathSegment == "children") file.listFiles()!!.toList() else listOf(file)
                files.forEach { newRow().add(Document.COLUMN_DOCUMENT_ID, it.path).add(Document.COLUMN_DISPLAY_NAME, it.name) }
            }
        /**
         * Treats any call as a rename and does not check the method name. It reads the document
         * URI from extras under uri and the new display name, renames the file within its folder,
         * and returns the new document URI under the same tree.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            val uri = extras!!.getParcelable<Uri>("uri")!!
            val file = File(DocumentsContract.getDocumentId(uri))
            val renamed = File(file.parent, extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
            file.renameTo(renamed)
            return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, renamed.path)) }
        }
        /**
         * The remaining operations only return null or zero.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * The rename is given a plain string instead of a stored row, and an unwritable document. The
     * file must stay where it is, and the listener must hear nothing.
     */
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
