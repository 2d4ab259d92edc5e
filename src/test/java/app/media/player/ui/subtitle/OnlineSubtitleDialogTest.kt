/*
 * Robolectric tests of OnlineSubtitleDialog against a SubtitleServer that serves a temporary
 * folder of SubRip files. Before each test the server starts with port 0, and its address is
 * stored in the default preferences under the subtitle server key; it is stopped afterwards. Each
 * test opens a video through PlayerFixture, opens the dialog from the menu, and waits on the main
 * looper for the dialog's list or status text.
 */
package app.media.player.ui.subtitle

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.idleUntil
import com.ixroria.nixonplayer.tabVideo.PlayerFixture
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import subtitles.SubtitleServer

@RunWith(RobolectricTestRunner::class)
class OnlineSubtitleDialogTest {
    private lateinit var server: SubtitleServer

    @Before
    fun startServer() {
        val folder = Files.createTempDirectory("subtitles").toFile()
        // Each file holds one cue whose text is its own name, so the saved copy can be matched to
        // what was served.
        for (name in listOf("b.en.srt", "b.fr.srt", "other.srt")) File(folder, name).writeText("1\n00:00:01,000 --> 00:00:02,000\n$name\n")
        server = SubtitleServer(folder, 0)
        val app = RuntimeEnvironment.getApplication()
        // commit writes the value at once, so the address is stored before any dialog reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.key_subtitle_server), server.address()).commit()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Opens the dialog through the options menu and waits until its fragment is added. Returns the
     * status TextView, taken as the first child of the list's parent, paired with the ListView.
     */
    private fun open(fixture: PlayerFixture): Pair<TextView, ListView> {
        shadowOf(fixture.activity).clickMenuItem(R.id.item_online_subtitle)
        idleUntil { fixture.activity.supportFragmentManager.fragments.any { it is OnlineSubtitleDialog } }
        val dialog = fixture.activity.supportFragmentManager.fragments.filterIsInstance<OnlineSubtitleDialog>().single()
        val list = findList(dialog.dialog!!.window!!.decorView)!!
        return (list.parent as ViewGroup).getChildAt(0) as TextView to list
    }

    /**
     * Searches the view tree depth-first and returns the first ListView found, or null.
     */
    private fun findList(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    @Test
    fun listsMatchingSubtitlesAndLoadsThePick() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        val (_, list) = open(fixture)
        // Expects two of the three served files, those named after the video b, in name order;
        // other.srt is not listed.
        idleUntil { list.adapter?.count == 2 }
        assertEquals(listOf("b.en.srt", "b.fr.srt"), (0 until 2).map { list.adapter.getItem(it) })

        // Picks position 1, which is b.fr.srt.
        list.performItemClick(null, 1, 1)

        // The pick is expected to be saved beside the video under its own name, then loaded as the
        // player's only subtitle with its text unchanged.
        val saved = File(fixture.files[0].parent, "b.fr.srt")
        idleUntil { fixture.service.player!!.currentMediaItem!!.playbackProperties!!.subtitles.isNotEmpty() }
        assertEquals(Uri.fromFile(saved), fixture.service.player!!.currentMediaItem!!.playbackProperties!!.subtitles.single().uri)
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nb.fr.srt\n", saved.readText())
    }

    @Test
    fun saysWhenNothingIsFoundOrTheServerIsGone() {
        val fixture = PlayerFixture(listOf("zzz.mp4"), open = "zzz.mp4")
        val (status, _) = open(fixture)
        // zzz matches no served file, so the status reports that none was found and names the
        // video.
        idleUntil { status.text == "No subtitles found for zzz" }

        // With the server stopped, a reopened dialog must show the unreachable message.
        server.stop()
        // The first dialog is dismissed so that open finds only the new one with single().
        fixture.activity.supportFragmentManager.fragments.filterIsInstance<OnlineSubtitleDialog>().single().dismiss()
        val (unreachable, _) = open(fixture)
        idleUntil { unreachable.text == fixture.activity.getString(R.string.subtitle_server_unreachable) }
    }
}
