/*
 * Checks the music and video playlist dialogs, hosted in a PrivateFolderActivity over a fresh
 * database. Rows are seeded through the DAOs or raw SQL, and a dialog is shown on the host's
 * fragment manager. show waits for the dialog's list to bind before tests read names, click rows
 * and buttons or open follow-up alerts. A shared listener records every playlist clicked. One test
 * removes dialogs while their queries may still be running and collects any uncaught exception
 * from any thread.
 */
package ui.multiselect

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.core.database.NixonDatabase
import com.ixroria.nixonplayer.freshDatabase
import com.ixroria.nixonplayer.idleUntil
import com.ixroria.nixonplayer.models.ModelPlaylistItemsVideo
import com.ixroria.nixonplayer.models.ModelPlaylistMusic
import com.ixroria.nixonplayer.models.ModelPlaylistVideo
import com.ixroria.nixonplayer.models.ModelVideo
import com.ixroria.nixonplayer.privateFolder.PrivateFolderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlaylistsDialogTest {
    /**
     * A fresh database for each test, created in setUp before the host activity.
     */
    private lateinit var db: NixonDatabase
    private lateinit var activity: PrivateFolderActivity
    /**
     * Every playlist passed to the listener, in order.
     */
    private val clicked = ArrayList<Any>()
    private val listener = object : OnPlaylistClickListener {
        override fun onPlaylistClick(playlist: Any) {
            clicked.add(playlist)
        }
    }

    @Before
    fun setUp() {
        db = freshDatabase()
        activity = Robolectric.buildActivity(PrivateFolderActivity::class.java).setup().get()
    }

    private fun show(dialog: DialogFragment, count: Int): List<View> {
        dialog.show(activity.supportFragmentManager, null)
        // A lambda, so the view is looked up again on each call; the dialog has no view until its
        // show transaction runs.
        val list = { dialog.requireView().findViewById<RecyclerView>(R.id.recycler_view_properties) }
        // Waits until count rows exist and the last one is bound, then returns each row's view.
        // count must be at least one.
        idleUntil { dialog.view != null && list().adapter?.itemCount == count && list().findViewHolderForAdapterPosition(count - 1) != null }
        return (0 until count).map { list().findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.name() = findViewById<TextView>(R.id.tv_name).text.toString()

    @Test
    fun musicDialogListsPlaylistsAndCreatesOneWithAName() {
        db.playlistDao().insertMusicPlaylist(ModelPlaylistMusic(0, "Road"))
        val dialog = MusicPlaylistsDialog(listener, false)
        assertEquals(listOf("Road"), show(dialog, 1).map { it.name() })

        // Create opens a name alert whose positive button is enabled only for non-blank text.
        // Empty text and three spaces keep it disabled, and Night enables it.
        dialog.requireView().findViewById<View>(R.id.btn_create_playlist).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val nameDialog = ShadowDialog.getLatestDialog() as AlertDialog
        val create = nameDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val input = findInput(nameDialog.window!!.decorView)!!
        assertFalse(create.isEnabled)
        input.setText("   ")
        assertFalse(create.isEnabled)
        input.setText("Night")
        assertTrue(create.isEnabled)
        create.performClick()

        // A new dialog lists the created playlist beside the seeded one, with Night before Road.
        assertEquals(listOf("Night", "Road"), show(MusicPlaylistsDialog(listener, false), 2).map { it.name() })
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null.
     */
    private fun findInput(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findInput(g.getChildAt(it)) } }

    @Test
    fun dialogsClosedBeforeTheirQueryAnswersCrashNothing() {
        val crashes = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions from any thread are collected instead of ending the run, and the previous
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            for (dialog in listOf(MusicPlaylistsDialog(listener, false), VideoPlaylistsDialog(listener, false))) {
                dialog.showNow(activity.supportFragmentManager, null)
                val looper = shadowOf(Looper.getMainLooper())
                // Sleeps in 10 ms steps while the main looper is idle, up to 500 steps, so the
                // wait ends as soon as work is posted. The dialog is then removed before that work
                // runs, and idling delivers the work to a removed fragment.
                repeat(500) { if (looper.isIdle) Thread.sleep(10) }
                activity.supportFragmentManager.beginTransaction().remove(dialog).commitNow()
                looper.idle()
            }
            // Gives other threads half a second to finish and report any exception before the
            // check.
            Thread.sleep(500)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }

    @Test
    fun videoRowTellsTheListenerAndItsOptionsShowWhatItHolds() {
        val playlistId = db.playlistDao().insertVideoPlaylist(ModelPlaylistVideo(0, "Trips"))
        val videoId = db.dao().insertVideo(
            ModelVideo(0, "alps.mp4", "/v", "v", "/v/alps.mp4", 1, 0, 0, 0, null, null, false, 0, false, false)
        )
        // The link row is inserted with raw SQL, tying alps.mp4 to the Trips playlist.
        db.openHelper.writableDatabase.execSQL(
            "INSERT INTO video_playlist_items (playlistId, videoId) VALUES (?, ?)", arrayOf(playlistId, videoId)
        )
        val dialog = VideoPlaylistsDialog(listener, false)
        val row = show(dialog, 1).single()

        row.findViewById<View>(R.id.btn_options).performClick()
        // The options alert lists the playlist's video names under the playlist's title. With one
        // linked video it has one item.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 1 }
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("alps.mp4", options.listView.adapter.getItem(0))
        assertEquals("Trips", shadowOf(options).title)

        // Clicking the row hands its ModelPlaylistVideo to the listener and closes the dialog.
        row.performClick()
        assertEquals("Trips", (clicked.single() as ModelPlaylistVideo).name)
        idleUntil { !dialog.isAdded }
    }
}
