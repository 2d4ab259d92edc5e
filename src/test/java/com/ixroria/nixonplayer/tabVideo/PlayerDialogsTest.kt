/*
 * Checks the player's dialogs and menu items against a VideoPlayerActivity opened through
 * PlayerFixture, whose service owns the player and the track selector. Each test opens a control,
 * then moves a dialog's seek bar, clicks a list item or taps a view. It reads the result back from
 * the AudioManager, the window's brightness, the player's parameters or the current media item.
 * Dialogs are found as the latest one shown, so a test must act on a dialog before the next one
 * opens. Time-based behaviour is driven by idling the main looper for set durations.
 */
package com.ixroria.nixonplayer.tabVideo

import android.app.AlertDialog
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SeekBar
import app.media.player.filepicker.view.FilePickerDialog
import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.idleUntil
import com.ixroria.nixonplayer.silentWav
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerDialogsTest {

    /**
     * Clicks the view with this id on the player screen.
     */
    private fun VideoPlayerActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Reads the seek bar of whichever dialog was shown last, so each call must follow the click
     * that opened the wanted dialog.
     */
    private fun latestSeekBar(): SeekBar = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar)

    private fun latestAlert(): AlertDialog {
        // Idles the main looper first, so an alert posted from a menu click is already showing.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun volumeDialogAndKeysSetTheStreamVolume() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The stream is set to 8 before the screen starts, and the next check shows that opening
        // the player leaves it there.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0)
        val activity = PlayerFixture(listOf("b.mp4"), open = "b.mp4").activity
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        activity.click(R.id.btn_volume)
        // Opening the dialog shows the current level and changes nothing. Moving the bar to 3 sets
        // the stream to 3.
        assertEquals(8, latestSeekBar().progress)
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        latestSeekBar().progress = 3
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // One volume-up key raises the stream from 3 to 4. The dialog is hidden once one second of
        // looper time has passed.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertFalse(activity.volumeDialog.isShowing)
    }

    @Test
    fun brightnessIsSetAndRestoredAtTheNextStart() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        val before = fixture.activity.window.attributes.screenBrightness
        fixture.activity.click(R.id.btn_brightness)
        // Opening the dialog alone keeps the window's brightness. The checks below fit progress 30
        // giving 0.3, that is, progress divided by 100.
        assertEquals(before, fixture.activity.window.attributes.screenBrightness)
        latestSeekBar().progress = 30
        assertEquals(0.3f, fixture.activity.window.attributes.screenBrightness, 0.001f)

        // A second screen built from the same intent starts at 0.3, so the level is kept and
        // applied at start.
        val next = Robolectric.buildActivity(VideoPlayerActivity::class.java, fixture.activity.intent).setup().get()
        assertEquals(0.3f, next.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun speedDialogSetsThePlayersSpeed() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        // The speed is set before the dialog opens. The bar then shows 5 for 1.5, and 7 gives 2.0,
        // pairs that fit speed = (progress + 1) × 0.25.
        fixture.service.player!!.setPlaybackSpeed(1.5f)
        fixture.activity.click(R.id.btn_speed)
        assertEquals(1.5f, fixture.service.player!!.playbackParameters.speed)
        assertEquals(5, latestSeekBar().progress)
        latestSeekBar().progress = 7
        assertEquals(2f, fixture.service.player!!.playbackParameters.speed)
    }

    @Test
    fun sleepTimerStopsPlaybackWhenItsTimePasses() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        val player = fixture.service.player!!
        // Waits for playback to be requested before the timer is set.
        idleUntil { player.playWhenReady }

        shadowOf(fixture.activity).clickMenuItem(R.id.item_sleeptimer)
        // For the first timer option, play goes on after 14 minutes and is stopped one minute
        // later, so the timer fires after more than 14 and at most 15 minutes.
        shadowOf(latestAlert()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idleFor(14, TimeUnit.MINUTES)
        assertTrue(player.playWhenReady)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES)
        assertFalse(player.playWhenReady)
    }

    @Test
    fun pickingAnAudioTrackSetsTheSelectionOverride() {
        // silentWav content gives the player a real audio track to list.
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4", content = silentWav())
        val selector = fixture.service.trackSelector
        idleUntil { fixture.service.audioTracks.isNotEmpty() }
        val track = fixture.service.audioTracks.single()

        shadowOf(fixture.activity).clickMenuItem(R.id.item_audio_tracks)
        shadowOf(latestAlert()).clickOnItem(0)

        // The override is looked up in the mapped track groups of the track's renderer. Its group
        // index must match that of the one listed track.
        val groups = selector.currentMappedTrackInfo!!.getTrackGroups(track.rendererIndex)
        val chosen = selector.parameters.getSelectionOverride(track.rendererIndex, groups)!!
        assertEquals(track.groupIndex, chosen.groupIndex)
    }

    @Test
    fun filePickerListsFoldersAndSubtitlesAndLoadsThePick() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        // Of the three files at the root, notes.txt is not a subtitle. The first listing shows the
        // folder Subs and top.vtt but not notes.txt.
        val root = Environment.getExternalStorageDirectory()
        val subtitle = File(root, "Subs/movie.srt").apply { parentFile!!.mkdirs(); writeText("1\n") }
        File(root, "notes.txt").writeText("x")
        File(root, "top.vtt").writeText("WEBVTT\n")

        shadowOf(fixture.activity).clickMenuItem(R.id.item_open_subtitle)
        shadowOf(Looper.getMainLooper()).idle()
        val picker = fixture.activity.supportFragmentManager.fragments.filterIsInstance<FilePickerDialog>().single()
        // The picker's list is found by searching its dialog's view tree.
        val list = findList(picker.dialog!!.window!!.decorView)!!
        fun names() = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        assertEquals(listOf("Subs", "top.vtt"), names())

        // Clicking Subs enters that folder, which lists .. first and then movie.srt. Clicking
        // position 1 picks movie.srt.
        list.performItemClick(null, 0, 0)
        assertEquals(listOf("..", "movie.srt"), names())
        list.performItemClick(null, 1, 1)

        // The pick becomes the current media item's only subtitle, and the picker closes.
        val subtitles = fixture.service.player!!.currentMediaItem!!.playbackProperties!!.subtitles
        assertEquals(Uri.fromFile(subtitle), subtitles.single().uri)
        assertFalse(picker.isAdded && picker.dialog!!.isShowing)
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if there is none.
     */
    private fun findList(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    @Test
    fun abRepeatGoesBackToAOnReachingB() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        val player = fixture.service.player!!
        val activity = fixture.activity

        // A long click reveals the A-B row, and a plain click switches repeat on, seen by the
        // button becoming activated.
        activity.findViewById<View>(R.id.btn_ab_repeat).performLongClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_ab_repeat).visibility)
        activity.click(R.id.btn_ab_repeat)
        idleUntil { activity.findViewById<View>(R.id.btn_ab_repeat).isActivated }
        // A is set at 1 000 ms and B at 5 000 ms. Seeking to 6 000 ms, past B, must bring the
        // position back into [1 000, 5 000).
        player.seekTo(1_000)
        activity.click(R.id.btn_point_a)
        player.seekTo(5_000)
        activity.click(R.id.btn_point_b)

        player.seekTo(6_000)
        idleUntil { player.currentPosition in 1_000 until 5_000 }
    }
}
