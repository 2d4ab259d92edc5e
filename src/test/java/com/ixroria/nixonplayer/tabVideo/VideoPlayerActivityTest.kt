/*
 * Drives the video player screen as PlayerFixture opens it, reading results back from the
 * service's player, the app database, preferences and view state. Tests press controls through
 * clicks, menu items and lifecycle steps on the fixture's controller. They also send synthetic
 * touch events dispatched through the window or the video surface. Queue order comes from the
 * files the fixture stores in one folder. Screen-size tests fix the display through qualifiers, so
 * the expected pixel sizes hold.
 */
package com.ixroria.nixonplayer.tabVideo

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.rename.PlaylistDialogHelper
import com.kanyor.mkplayer.R
import com.lucidsws.whatssaver.views.MyCustomPlayerView
import com.ixroria.nixonplayer.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {

    /**
     * Clicks the view with this id on the player screen.
     */
    private fun VideoPlayerActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Reads the favourite column of the row named b.mp4 through plain SQL, apart from the screen.
     * use closes the cursor.
     */
    private fun favourite(fixture: PlayerFixture) =
        fixture.db.openHelper.readableDatabase.query("SELECT favourite FROM videos WHERE name = 'b.mp4'").use {
            it.moveToFirst()
            it.getInt(0)
        }

    @Test
    fun openedVideoQueuesItsFolderForNextAndPrevious() {
        // Three files in one folder, opened on the middle one. Next goes from b to c, next again
        // wraps from c to a, and previous wraps back from a to c.
        val fixture = PlayerFixture(listOf("a.mp4", "b.mp4", "c.mp4"), open = "b.mp4")
        fixture.activity.click(R.id.btn_next)
        fixture.awaitName("c.mp4")
        fixture.activity.click(R.id.btn_next)
        fixture.awaitName("a.mp4")
        fixture.activity.click(R.id.btn_prev)
        fixture.awaitName("c.mp4")
    }

    @Test
    fun fileNotStoredYetIsQueuedAlone() {
        // With stored false the scan is skipped, so the queue holds b.mp4 alone and next stays on
        // it.
        val fixture = PlayerFixture(listOf("a.mp4", "b.mp4"), open = "b.mp4", stored = false)
        fixture.activity.click(R.id.btn_next)
        fixture.awaitName("b.mp4")
        assertEquals("b.mp4", fixture.service.nowPlaying.value!!.name)
    }

    /** Taps the middle of the control, where its word lies on top of it. */
    private fun VideoPlayerActivity.tap(id: Int) {
        // Idles first so the view is laid out. Its location in the window plus half its size gives
        // the centre, and DOWN and UP share one timestamp.
        shadowOf(Looper.getMainLooper()).idle()
        val view = findViewById<View>(id)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
            window.decorView.dispatchTouchEvent(event)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lockDisablesTheControllerUntilUnlocked() {
        val activity = PlayerFixture(listOf("b.mp4"), open = "b.mp4").activity
        val playerView = activity.findViewById<MyCustomPlayerView>(R.id.player_view)
        // The controller is shown first so that the lock button can be tapped.
        playerView.showController()

        activity.tap(R.id.btn_lock)
        assertFalse(playerView.useController)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_unlock).visibility)
        // While the screen is locked, back keeps it open and shows a locked toast.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(activity.isFinishing)
        assertEquals("locked", ShadowToast.getTextOfLatestToast())

        activity.tap(R.id.btn_unlock)
        assertTrue(playerView.useController)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_unlock).visibility)
    }

    @Test
    fun repeatButtonCyclesAndStoresTheMode() {
        val activity = PlayerFixture(listOf("b.mp4"), open = "b.mp4").activity
        // mapOf keeps insertion order, so the loop checks a cycle of four clicks. The modes go 4,
        // 3, 2 and then 1, each with its icon and each stored where getRepeatMode reads it.
        val icons = mapOf(
            4 to R.drawable.ic_repeat_off, 3 to R.drawable.exo_controls_shuffle_on,
            2 to R.drawable.exo_controls_repeat_one, 1 to R.drawable.exo_controls_repeat_all
        )
        for ((mode, icon) in icons) {
            activity.click(R.id.btn_shuffle)
            assertEquals(mode, PlaylistDialogHelper.getRepeatMode(activity))
            assertEquals(icon, shadowOf(activity.findViewById<ImageView>(R.id.btn_shuffle).drawable).createdFromResId)
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-mdpi")
    fun cropButtonCyclesTheScaleModes() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        // A 1280×720 video on an 800×400 px screen; at mdpi one dp is one pixel.
        fixture.service.videoWidth = 1280
        fixture.service.videoHeight = 720
        val surface = fixture.activity.findViewById<MyCustomPlayerView>(R.id.player_view).videoSurfaceView!!
        // Cropped fills the width: 800 × 720 / 1280 = 450. Fit fills the height: 400 × 1280 / 720
        // = 711.1, kept as 711. The two other modes fill the screen at 800×400. Each click moves
        // to the next mode in this order and shows its padded label.
        val expected = listOf(
            Triple("  Cropped  ", 800, 450), Triple("  Video size  ", 800, 400),
            Triple("  Fit  ", 711, 400), Triple("  Stretched  ", 800, 400)
        )
        for ((label, width, height) in expected) {
            fixture.activity.click(R.id.btn_crop)
            assertEquals(label, fixture.activity.findViewById<TextView>(R.id.tv_seeking).text.toString())
            assertEquals(width, surface.layoutParams.width)
            assertEquals(height, surface.layoutParams.height)
        }
    }

    @Test
    fun muteThenUnmuteRestoresTheVolume() {
        val activity = PlayerFixture(listOf("b.mp4"), open = "b.mp4").activity
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The volume of 5, set after the screen opens, is the value that unmute must bring back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)

        // Mute drops the stream to 0 and activates the button.
        activity.click(R.id.btn_mute)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(activity.findViewById<View>(R.id.btn_mute).isActivated)
        activity.click(R.id.btn_mute)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun favouriteButtonMarksThenUnmarksTheRow() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        fixture.activity.click(R.id.btn_favourite)
        // The test waits on the database rather than asserting right after the click.
        idleUntil { favourite(fixture) == 1 }

        // The screen reads the stored row again when it resumes.
        fixture.controller.pause().resume()
        // The start intent is handed to the service again, and the test waits until the screen's
        // current video reports a favourite. The second click therefore starts from the stored
        // state.
        fixture.startService()
        idleUntil { fixture.activity.currentVideo?.isFavourite() == true }
        fixture.activity.click(R.id.btn_favourite)
        idleUntil { favourite(fixture) == 0 }
    }

    @Test
    fun backgroundItemDecidesWhetherStoppingPauses() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        val player = fixture.service.player!!
        idleUntil { player.playWhenReady }

        // The item writes true under bg in PlaylistDialogHelper.preferences. With it on, pausing
        // and stopping the screen leaves playWhenReady set.
        shadowOf(fixture.activity).clickMenuItem(R.id.item_background)
        assertTrue(PlaylistDialogHelper.preferences!!.getBoolean("bg", false))
        fixture.controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.playWhenReady)

        // Back in the foreground, the item toggles bg to false, and the next stop must pause
        // playback.
        fixture.controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(fixture.activity).clickMenuItem(R.id.item_background)
        assertFalse(PlaylistDialogHelper.preferences!!.getBoolean("bg", true))
        fixture.controller.pause().stop()
        idleUntil { !player.playWhenReady }
    }

    @Test
    fun finishBroadcastClosesTheScreenAndItsBinding() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        // The broadcast's action is the string 17. The screen finishes on it, and after destroy no
        // service connection is left bound.
        fixture.app.sendBroadcast(Intent("17"))
        idleUntil { fixture.activity.isFinishing }
        fixture.controller.pause().stop().destroy()
        assertEquals(emptyList<Any>(), shadowOf(fixture.app).boundServiceConnections)
    }

    /** Taps the video surface twice at [x], as the gesture detector sees a double tap. */
    private fun VideoPlayerActivity.doubleTap(x: Float) {
        // Three events go to the video surface with one down time: DOWN at t, UP at t+30 and a
        // second DOWN at t+90, which is 60 ms after the first UP. The second DOWN is where a
        // gesture detector reports a double tap. The y value stays at 100 px.
        val surface = findViewById<MyCustomPlayerView>(R.id.player_view).videoSurfaceView!!
        val t = SystemClock.uptimeMillis()
        for ((time, action) in listOf(t to MotionEvent.ACTION_DOWN, t + 30 to MotionEvent.ACTION_UP, t + 90 to MotionEvent.ACTION_DOWN)) {
            surface.dispatchTouchEvent(MotionEvent.obtain(t, time, action, x, 100f, 0))
        }
    }

    @Test
    fun doubleTapOnTheRightHalfSeeksForward() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        // Three quarters of the width lies in the right half. The forward view shows, and the
        // position reaches at least 10 000 ms.
        fixture.activity.doubleTap(fixture.activity.resources.displayMetrics.widthPixels * 0.75f)

        assertEquals(View.VISIBLE, fixture.activity.findViewById<View>(R.id.view_forward).visibility)
        idleUntil { fixture.service.player!!.currentPosition >= 10_000 }
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    fun afterRotatingADoubleTapSeeksByTheNewHalves() {
        val fixture = PlayerFixture(listOf("b.mp4"), open = "b.mp4")
        // The screen starts 400 px wide and is turned to 800 px. x = 300 was in the right half
        // before (above 200) but is in the left half now (below 400), so the rewind view must show
        // and the forward one must not.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp")
        fixture.controller.configurationChange(fixture.app.resources.configuration)
        fixture.activity.doubleTap(300f)

        assertEquals(View.VISIBLE, fixture.activity.findViewById<View>(R.id.view_rewind).visibility)
        assertEquals(View.GONE, fixture.activity.findViewById<View>(R.id.view_forward).visibility)
    }
}
