/*
 * Runs the full-screen video player screen: it starts and binds VideoService, gives the service's
 * player to the player view, and wires gestures, overlay buttons, the options menu,
 * picture-in-picture and a control lock around it. Control flows one way from user input: some
 * actions call service objects directly (player, trackSelector, abRepeat), and others send
 * broadcasts with bare action strings and leave the work to whoever receives them. Three pieces of
 * state are shared across methods: mLocked, which the surface touch listener holds too; uiHandler,
 * one queue that runs every delayed hide task; and scaleMode, which applyScaleMode advances.
 * Anything that reads videoService needs the bind from onResume to have completed. Until then
 * those calls either do nothing or, in applyScaleMode, throw into its error snackbar.
 */
package com.ixroria.nixonplayer.tabVideo

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager

import app.media.player.BrightnessDialog
import app.rename.PlaylistDialogHelper
import app.media.player.common.SleepTimerDialog
import app.media.player.common.VolumeDialog
import app.media.player.filepicker.model.FileType
import app.media.player.filepicker.model.PickerConfig
import app.media.player.filepicker.view.FilePickerDialog
import app.media.player.repeat.AbRepeatController
import app.media.player.tracks.AudioTrackDialogBuilder
import app.media.player.ui.LockState
import app.media.player.ui.NowPlayingObserver
import app.media.player.ui.PlaybackStateObserver
import app.media.player.ui.SubtitlePickListener
import app.media.player.ui.VideoSizeObserver
import app.rename.MediaPathResolver
import app.media.player.ui.subtitle.OnlineSubtitleDialog
import app.media.player.ui.tracks.AudioTrackDialog
import app.speed.ui.dialog.PlaybackSpeedDialog

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelection
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.material.snackbar.Snackbar
import com.kanyor.mkplayer.R
import com.lucidsws.whatssaver.views.MyCustomPlayerView
import com.ixroria.nixonplayer.core.database.NixonDatabase
import com.ixroria.nixonplayer.models.ModelVideo
import com.ixroria.nixonplayer.services.VideoService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import pip.PipModeState

import java.util.ArrayList

/**
 * Registered as the click listener for most buttons in onCreate, so one onClick dispatches on the
 * view id. The back and favourite buttons have their own anonymous listeners instead.
 */
class VideoPlayerActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Delay in milliseconds before a HideOverlaysTask hides a transient overlay: the seek arrows,
     * the zoom percent or the scale-mode label. The volume keys use their own 1000 ms delay.
     */
    private val hideDelayMs = 400L
    /**
     * Created in onCreate, registered in onStart and unregistered in onDestroy. Because it is
     * lateinit, both of those lifecycle methods depend on onCreate having run first.
     */
    private lateinit var finishReceiver: BroadcastReceiver
    /**
     * The single dialog shown by the volume button and the volume keys, and hidden by
     * HideOverlaysTask code 2. A long press on the mute button opens a separate VolumeDialog
     * through LongPressListener instead.
     */
    lateinit var volumeDialog: VolumeDialog
    /**
     * Kept in a field so the same detector can be handed to the surface's MediaPathResolver in
     * onCreate.
     */
    private var gestureDetector: GestureDetector? = null
    private var halfScreenWidth: Int = 0
    /**
     * Main-thread handler for every delayed hide task and for the rescale after a configuration
     * change. Several callers clear it with removeCallbacksAndMessages(null), which drops every
     * pending runnable on it, not only the caller's own.
     */
    private var uiHandler: Handler? = null
    /**
     * Stays null if anything inside the try in onCreate throws. In that case the surface gets no
     * touch listener and no scale callback.
     */
    private var touchListener: MediaPathResolver? = null

    /**
     * Read when the favourite button is tapped and passed to OnlineSubtitleDialog. While it is
     * null the favourite tap writes nothing, and the dialog receives null.
     */
    var currentVideo: ModelVideo? = null
    /**
     * Set in onStop and cleared in onResume. onPictureInPictureModeChanged reads it to decide
     * whether leaving PiP finishes the screen or unlocks the controls.
     */
    private var isStopped = false
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Most uses go through ?. and
     * quietly do nothing while it is null; the !! uses in applyScaleMode throw into that method's
     * catch.
     */
    var videoService: VideoService? = null
    /**
     * The same LockState object is assigned to touchListener.lockState, so changes made in onClick
     * are visible to the surface listener without registering it again.
     */
    private val mLocked = LockState()
    /**
     * Starts at Stretch. applyScaleMode reads it to choose the next mode, so the first tap on the
     * crop button applies Cropped.
     */
    var scaleMode: ScaleMode = ScaleMode.Stretch
    /**
     * Toggled only by the mute button. The real stream volume is never read back into it.
     */
    var volumeState = VolumeState.unmuted
    private val displaySize = Point(0, 0)

    /**
     * Property initializers run during construction, before onCreate. These tasks, and
     * hideIndicatorsTask declared further down, therefore exist before anything posts them;
     * passing this only stores the reference.
     */
    private val hideSeekOverlaysTask = HideOverlaysTask(0, this)
    private val hideVolumeDialogTask = HideOverlaysTask(2, this)

    /**
     * The same object is passed to bindService in onResume and to unbindService in onDestroy, so
     * the unbind matches the binding.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast assumes the binder is a VideoService.VideoBinder. The bind intent in
            // onResume names VideoService.
            val service = (binder as VideoService.VideoBinder).service
            videoService = service
            // Receives the activity, the bound service and the A-B repeat panel that a long press
            // on btn_ab_repeat reveals.
            AbRepeatController(this@VideoPlayerActivity, service, findViewById(R.id.layout_ab_repeat))

            // Each observe call sits in its own try, so a failure in one leaves the others
            // registered. The observers are tied to this activity's lifecycle.
            try {
                videoService?.abRepeat?.observe(this@VideoPlayerActivity, LiveDataObserver<Boolean>(0, this@VideoPlayerActivity))
            } catch (_: Throwable) {
            }

            // Until this runs the player view has no player, so nothing renders before the service
            // connects.
            findViewById<MyCustomPlayerView>(R.id.player_view).setPlayer(videoService?.player)
            try {
                videoService?.nowPlaying?.observe(this@VideoPlayerActivity, NowPlayingObserver(this@VideoPlayerActivity))
            }catch (e:Exception){
                e.printStackTrace()
            }

            try {
                videoService?.isPlaying?.observe(this@VideoPlayerActivity, LiveDataObserver<Boolean>(1, this@VideoPlayerActivity))
            } catch (_: Throwable) {
            }

            try {
                videoService?.videoSize?.observe(this@VideoPlayerActivity, VideoSizeObserver(this@VideoPlayerActivity))
            } catch (_: Exception) {
            }

            try {
                videoService?.playbackState?.observe(this@VideoPlayerActivity, PlaybackStateObserver(this@VideoPlayerActivity))
            } catch (_: Throwable) {
            }

            // Sent last, after the player and all observers have been attached.
            sendBroadcast(Intent("1"))
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the reference is dropped. The LiveData observers stay registered against the
            // activity lifecycle, and later calls through videoService become no-ops.
            videoService = null
        }

    }

    /**
     * Assigned in onCreateOptionsMenu; stays null until the menu has been created.
     */
    var optionsMenu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setDefaultNightMode applies to the whole app. Calling it before setContentView lets this
        // layout inflate with night resources.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        setContentView(R.layout.activity_video_player)
        val mainLooper = Looper.getMainLooper()
        uiHandler = Handler(mainLooper)

        // Empty title, so the toolbar installed on the next line shows no text.
        this.title = ""
        setSupportActionBar(findViewById(R.id.toolbar))

        val pref_global = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key yields -1, and the window keeps its default brightness. A stored value
        // such as 0.5 is copied into screenBrightness, which the window reads on a 0..1 scale.
        val b = pref_global.getFloat(getString(R.string.key_saved_brighness), -1f)
        if (b != -1f) {
            val wlp = window.attributes
            wlp.screenBrightness = b
            window.attributes = wlp
        }

        findViewById<ImageView>(R.id.btn_rotate).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_pip).setOnClickListener(this)

        // The PiP branch in onClick needs API 26 or later, so the button is hidden on older
        // releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            findViewById<ImageView>(R.id.btn_pip).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.btn_speed).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_name).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_lock).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_prev).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_next).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_crop).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_unlock).setOnClickListener(this)

        findViewById<ImageView>(R.id.btn_shuffle).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_mute).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_night).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_ab_repeat).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_brightness).setOnClickListener(this)
        // LongPressListener code 0 opens a fresh VolumeDialog and returns true, so the mute toggle
        // in onClick does not also run.
        findViewById<ImageView>(R.id.btn_mute).setOnLongClickListener(LongPressListener(0, this))


        gestureDetector = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
            // Single tap toggles the controller. It returns the superclass result and does not
            // report the tap as consumed.
            override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                if (findViewById<MyCustomPlayerView>(R.id.player_view).isControllerVisible()) {
                    findViewById<MyCustomPlayerView>(R.id.player_view).hideController()
                } else {
                    findViewById<MyCustomPlayerView>(R.id.player_view).showController()
                }
                return super.onSingleTapConfirmed(e)
            }

            override fun onDoubleTap(e: MotionEvent?): Boolean {
                if (e == null) return false
                // The taps are compared with half the screen width. With a width of 1080 the half
                // is 540: a tap at x=300 rewinds, one at x=800 goes forward, and one at exactly
                // 540 matches neither branch and falls through to super.
                if (e.x < halfScreenWidth) {
                    findViewById<View>(R.id.view_rewind).visibility = View.VISIBLE
                    // Clearing the handler before posting restarts the 400 ms timer, so repeated
                    // double taps keep the arrow visible until 400 ms after the last tap. It also
                    // drops any other pending hide task.
                    uiHandler?.removeCallbacksAndMessages(null)
                    sendBroadcast(Intent("25"))
                    uiHandler?.postDelayed(hideSeekOverlaysTask, hideDelayMs)

                    return true
                }
                // The strict > leaves a tap on the exact midpoint to the fall-through below.
                if (e.x > halfScreenWidth) {
                    findViewById<View>(R.id.view_forward).visibility = View.VISIBLE
                    uiHandler?.removeCallbacksAndMessages(null)
                    sendBroadcast(Intent("24"))
                    uiHandler?.postDelayed(hideSeekOverlaysTask, hideDelayMs)


                    return true
                }

                return super.onDoubleTap(e)
            }
        })

        // setupInsetsListener is installed only once the controller is attached to a window, and
        // again whenever it is re-attached.
        val cr = findViewById<RelativeLayout>(R.id.custom_controller)
        cr.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                setupInsetsListener()
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })


        findViewById<MyCustomPlayerView>(R.id.player_view).setControllerVisibilityListener(object : PlayerControlView.VisibilityListener {
            override fun onVisibilityChange(visibility: Int) {
                // While the controller is hidden, the player view requests immersive fullscreen
                // with the status and navigation bars hidden.
                if (visibility == View.GONE) {
                    try {

                        findViewById<MyCustomPlayerView>(R.id.player_view)?.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                    } catch (e: java.lang.Exception) {
                    }
                } else {
                    // DEFAULT_FLAG is 0, which clears every system UI flag, so the bars come back
                    // while the controller is visible.
                    findViewById<MyCustomPlayerView>(R.id.player_view)?.systemUiVisibility = DEFAULT_FLAG
                }
            }
        })


        try {
            // Defaults: zoom on, pan and rotate off, unless the user has stored other values.
            val shouldZOOM = pref_global.getBoolean(getString(R.string.key_zoom), true)
            val shouldMOVE = pref_global.getBoolean(getString(R.string.key_pan), false)
            val shouldROTATE = pref_global.getBoolean(getString(R.string.key_rotate), false)

            // Rotate and pan take effect only when zoom is on. With zoom=false and pan=true, for
            // example, the else branch still passes false, false, false.
            if (shouldZOOM) {
                touchListener = MediaPathResolver(
                    findViewById<MyCustomPlayerView>(R.id.player_view).videoSurfaceView,
                    gestureDetector,
                    shouldROTATE,
                    shouldZOOM,
                    shouldMOVE
                )
            } else {
                touchListener = MediaPathResolver(
                    findViewById<MyCustomPlayerView>(R.id.player_view).videoSurfaceView,
                    gestureDetector,
                    false,
                    false,
                    false
                )
            }
            // Hands over the shared lock object, so the btn_lock and btn_unlock handlers in
            // onClick reach the touch listener as well.
            touchListener?.lockState = mLocked
            findViewById<MyCustomPlayerView>(R.id.player_view).videoSurfaceView?.setOnTouchListener(
                touchListener
            )
            // Called with the current scale factor. The factor is shown as a percentage and then
            // hidden after the usual delay.
            touchListener?.scaleListener = object : MediaPathResolver.OnScaleListener {
                override fun onScale(scaleFactor: Float) {
                    findViewById<TextView>(R.id.tv_seeking).visibility = View.VISIBLE

                    uiHandler?.removeCallbacksAndMessages(null)
                    // toInt truncates: a factor of 1.5 shows 150%, and 0.754 shows 75%.
                    val scalePercent4show = (scaleFactor * 100).toInt()
                    findViewById<TextView>(R.id.tv_seeking).text = "$scalePercent4show%"
                    // hideIndicatorsTask is HideOverlaysTask code 1. It hides tv_seeking and the
                    // volume and brightness indicators, and also empties tv_seeking's text.
                    uiHandler?.postDelayed(hideIndicatorsTask, hideDelayMs)

                }
            }
        } catch (e: java.lang.Exception) {
        }

        if (PlaylistDialogHelper.preferences == null) {
            // The holder is shared through PlaylistDialogHelper and created lazily wherever it is
            // needed.
            PlaylistDialogHelper.preferences = this@VideoPlayerActivity.getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
        }
        // The key defaults to 1 when it is missing. The ?: 4 fallback applies only if preferences
        // were still null, which the block above rules out.
        updateRepeatIcon(
            PlaylistDialogHelper.preferences?.getInt("repeatmode", 1) ?: 4
        )

        // Finishes the screen on any action it is registered for; onStart registers it for "17"
        // and "12". Anything finish throws is swallowed.
        finishReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                try {
                    finish()
                } catch (e: Throwable) {
                }
            }
        }

        // LongPressListener code 1 makes layout_ab_repeat visible and consumes the long press, so
        // the toggle in onClick does not run.
        findViewById<ImageView>(R.id.btn_ab_repeat).setOnLongClickListener(LongPressListener(1, this))

        // Judged by the argument order of the surface listener (rotate, zoom, move), the A-B panel
        // can be zoomed and moved but not rotated. Its gesture listener overrides nothing.
        val viewTouchListener = MediaPathResolver(
            findViewById(R.id.layout_ab_repeat),
            GestureDetector(object : GestureDetector.SimpleOnGestureListener() {}),
            false,
            true,
            true
        )
        findViewById<View>(R.id.layout_ab_repeat).setOnTouchListener(viewTouchListener)




        findViewById<ImageView>(R.id.btn_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Going through the dispatcher means any registered back callbacks apply, the same
                // path onKeyDown uses for an unlocked back press.
                onBackPressedDispatcher.onBackPressed()
            }
        })

        findViewById<ImageView>(R.id.btn_favourite).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The current video is captured once, on the main thread, and isFavourite is
                // checked there. Only the database write runs on the IO dispatcher.
                val video = currentVideo
                if (video != null && video.isFavourite()) {
                    // The scope is created per click and is not tied to the activity, so the write
                    // finishes even if the screen closes first.
                    CoroutineScope(Dispatchers.IO).launch {
                        NixonDatabase.getInstance(this@VideoPlayerActivity).videoDao().removeFavourite(video.id)
                    }
                } else {
                    CoroutineScope(Dispatchers.IO).launch {
                        if (video != null) {
                            NixonDatabase.getInstance(this@VideoPlayerActivity).videoDao().addFavourite(video.id)
                        }
                    }
                }
            }
        })



        // Handled in onClick, which shows the shared volumeDialog.
        findViewById<ImageView>(R.id.btn_volume).setOnClickListener(this);


        // A stored "system" value, or any value not listed here, leaves requestedOrientation as
        // the manifest or system sets it.
        when (pref_global.getString(getString(R.string.key_orientation), "system")) {
            "sensor" -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
            "portrait" -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
            "landscape" -> {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            "system" -> {
            }
        }


        // Must be assigned before the first volume key or volume button tap, because it is
        // lateinit.
        volumeDialog = VolumeDialog(this)

        // Computed from the display width at creation and again on each configuration change.
        // The double-tap handler reads it only at tap time, so it can be set after the detector
        // is built.
        halfScreenWidth = resources.displayMetrics.widthPixels / 2


        run {
            val mainLayout = findViewById<ConstraintLayout>(R.id.video_player_root)
            // OneShotLayoutListener only removes itself from the observer on the first global
            // layout pass.
            mainLayout.viewTreeObserver.addOnGlobalLayoutListener(OneShotLayoutListener(mainLayout));

        }
    }

    /**
     * Runs again after invalidateOptionsMenu, so the background checkbox always reflects the
     * current "bg" preference.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.player_menu, menu)

        val backgroundItem = menu?.findItem(R.id.item_background)
        if (backgroundItem != null) {
            if (PlaylistDialogHelper.preferences == null) {
                PlaylistDialogHelper.preferences = this@VideoPlayerActivity.getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
            }
            // A missing "bg" key counts as false, and so does preferences being null.
            backgroundItem.isChecked = PlaylistDialogHelper.preferences?.getBoolean("bg", false) ?: false
        }

        // The !! throws if the framework passes a null menu.
        this.optionsMenu = menu!!
        return true
    }

    /**
     * Every branch returns true, including the else branch, so no item ever reaches the superclass
     * handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_audio_tracks -> {
                val trackDialogBuilder = AudioTrackDialogBuilder()
                // While the service is unbound the dialog gets null tracks.
                trackDialogBuilder.tracks = videoService?.audioTracks
                trackDialogBuilder.listener = object : AudioTrackDialogBuilder.OnTrackSelectedListener {
                    override fun onTrackSelected(label: String, rendererIndex: Int, groupIndex: Int) {
                        // The service is checked again at selection time, because it may have
                        // disconnected while the dialog was open.
                        videoService ?: return

                        val mappedTrackInfo = videoService?.trackSelector?.currentMappedTrackInfo
                        val parametersBuilder = videoService?.trackSelector?.parameters?.buildUpon()

                        // Clearing first removes any earlier override for this renderer before the
                        // new one is added. Re-enabling the renderer ensures the chosen track is
                        // actually played.
                        parametersBuilder?.clearSelectionOverrides(rendererIndex)
                            ?.setRendererDisabled(rendererIndex, false)

                        // The third argument is the selection type; TYPE_UNSET marks no special kind.
                        val selectionOverride =
                            DefaultTrackSelector.SelectionOverride(groupIndex, intArrayOf(0), TrackSelection.TYPE_UNSET)

                        val trackGroups = mappedTrackInfo?.getTrackGroups(rendererIndex)
                        // Without mapped track info no override is set. The parameters are still
                        // applied with overrides cleared and the renderer enabled, so the track
                        // selector's default choice stands.
                        if (trackGroups != null) {
                            parametersBuilder?.setSelectionOverride(rendererIndex, trackGroups, selectionOverride)
                        }
                        if (parametersBuilder != null) {
                            videoService?.trackSelector?.setParameters(parametersBuilder.build())
                        }
                    }
                }
                // The dialog is stored in the builder before it is shown.
                AudioTrackDialog(trackDialogBuilder).also { trackDialogBuilder.dialog = it }
                    .show(supportFragmentManager, "Audio tracks")

                return true
            }

            R.id.item_equilizer -> {
                // 0 stands for "no session" and also results when the service, player or audio
                // component is null; either way the branch below shows cant_open_eq.
                val sessionId = videoService?.player?.audioComponent?.audioSessionId ?: 0


                if (sessionId == 0) {
                    PlaylistDialogHelper.showMessage(this, R.string.cant_open_eq);
                } else {
                    try {
                        val intent = Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName())
                        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
                        // An ActivityNotFoundException means no app handles the equalizer panel.
                        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)

                        // Request code 0. This class does not override onActivityResult.
                        startActivityForResult(intent, 0);
                    } catch (e: ActivityNotFoundException) {
                        PlaylistDialogHelper.showMessage(this, R.string.no_eq)
                    }
                }


                return true
            }
            R.id.item_sleeptimer -> {
                // A new dialog is shown on every tap, with an empty tag.
                val dialog = SleepTimerDialog()
                dialog.show(supportFragmentManager, "")

                return true
            }
            R.id.item_online_subtitle -> {
                // currentVideo may be null here.
                val dialog = OnlineSubtitleDialog(currentVideo)
                dialog.show(supportFragmentManager, "");
                return true
            }
            R.id.item_open_subtitle -> {
                // Browsing starts at the root of external storage.
                val rootPath = Environment.getExternalStorageDirectory().absolutePath
                val filePickerDialog =
                    PickerConfig.Builder()
                filePickerDialog.rootPath = rootPath
                // Creates the list when the builder leaves it null, so addAll always has a target.
                if (filePickerDialog.fileTypes == null) {
                    filePickerDialog.fileTypes = ArrayList()
                }
                // Eight subtitle extensions, all with the same ic_cc icon.
                filePickerDialog.fileTypes?.addAll(
                    arrayOf<FileType>(
                        FileType(
                            ".srt",
                            R.drawable.ic_cc
                        ),
                        FileType(
                            ".ssa",
                            R.drawable.ic_cc
                        ),
                        FileType(
                            ".ass",
                            R.drawable.ic_cc
                        ),
                        FileType(
                            ".xml",
                            R.drawable.ic_cc
                        ),
                        FileType(
                            ".ttml",
                            R.drawable.ic_cc
                        ),
                        FileType(
                            ".dfxp",
                            R.drawable.ic_cc
                        ),
                        FileType(
                            ".sub",
                            R.drawable.ic_cc
                        ),
                        FileType(
                            ".vtt",
                            R.drawable.ic_cc
                        )
                    )
                )

                val pickerConfig = filePickerDialog.build()

                val dialog = FilePickerDialog()
                // SubtitlePickListener receives the activity and handles the chosen file.
                dialog.listener = SubtitlePickListener(this)
                dialog.config = pickerConfig

                dialog.show(supportFragmentManager, null)
                return true
            }
            R.id.item_setting_subtitle -> {
                // The system captioning settings screen is opened as a new task, and this player
                // then finishes. If nothing handles the intent, the catch shows setting_not_found
                // and the player stays open.
                val setting_intent = Intent("android.settings.CAPTIONING_SETTINGS")
                setting_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                try {
                    startActivity(setting_intent)
                    finish()

                } catch (e: Exception) {
                    PlaylistDialogHelper.showMessage(this, R.string.setting_not_found)
                }
                return true;
            }
            R.id.item_background -> {
                if (PlaylistDialogHelper.preferences == null) {
                    PlaylistDialogHelper.preferences = this@VideoPlayerActivity.getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
                }
                // Reads the stored flag and inverts it. A missing key counts as false, so the
                // first tap stores true.
                val remember: Boolean = !(PlaylistDialogHelper.preferences?.getBoolean("bg", false) ?: false)
                // changes remember state
                if (PlaylistDialogHelper.preferences == null) {
                    PlaylistDialogHelper.preferences = getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
                }
                // apply writes asynchronously. The same "bg" key decides whether onPause or onStop
                // sends its broadcast.
                PlaylistDialogHelper.preferences?.edit()?.putBoolean("bg", remember)?.apply()

                // Makes onCreateOptionsMenu run again, which re-reads "bg" to refresh the
                // checkmark.
                invalidateOptionsMenu()
                return true;
            }
            else -> {
                return true;
            }
        }
    }

    /**
     * Does anything only on API 26 to 29 while the activity is already in PiP. It rebuilds the
     * three window actions and the aspect ratio from the current service state.
     */
    fun updatePictureInPictureActions() {
        val apiVersion = Build.VERSION.SDK_INT
        if (apiVersion >= Build.VERSION_CODES.O && isInPictureInPictureMode &&
            apiVersion <= Build.VERSION_CODES.Q
        ) {
            try {

                // This is the PendingIntent that is invoked when a user clicks on the action item.
                // You need to use distinct request codes for each PendingIntent.
                val intent_prev_video = Intent("4")
                // The three broadcasts reuse the action strings of the previous and next buttons
                // ("4" and "5") plus the "3" labelled Toggle. FLAG_IMMUTABLE keeps the system from
                // changing the wrapped intents.
                val pendIntent_prev_video =
                    PendingIntent.getBroadcast(
                        this,
                        1,
                        intent_prev_video,
                        PendingIntent.FLAG_IMMUTABLE
                    )

                val intent_play_pause = Intent("3")
                val pendIntent_play_pause =
                    PendingIntent.getBroadcast(
                        this,
                        2,
                        intent_play_pause,
                        PendingIntent.FLAG_IMMUTABLE
                    )

                val intent_next_video = Intent("5")
                val pendIntent_next_video =
                    PendingIntent.getBroadcast(
                        this,
                        3,
                        intent_next_video,
                        PendingIntent.FLAG_IMMUTABLE
                    )

                val img1: Icon = Icon.createWithResource(this, R.drawable.ic_previous)
                // A null or false value shows the play icon; only true shows pause. This is why
                // the method is called again after playback state changes.
                val playing: Boolean? = videoService?.isPlaying?.value
                val img2: Icon
                img2 =
                    if (playing == true) {
                        Icon.createWithResource(this, R.drawable.pip_ic_pause_white_24dp)
                    } else {
                        Icon.createWithResource(this, R.drawable.pip_ic_play_arrow_white_24dp)
                    }

                val img3: Icon = Icon.createWithResource(this, R.drawable.ic_next)

                val prev_video_text = "Previous"
                val token_play_pause_text = "Toggle"
                val next_video_text = "Next"

                val prev_video_desc = "Previous video in the queue"
                val play_pause_desc = "Toggle playback"
                val next_video_desc = "Next video in the queue"

                val actions: MutableList<RemoteAction> = ArrayList()
                actions.add(
                    RemoteAction(
                        img1,
                        prev_video_text,
                        prev_video_desc,
                        pendIntent_prev_video
                    )
                )
                actions.add(
                    RemoteAction(
                        img2,
                        token_play_pause_text,
                        play_pause_desc,
                        pendIntent_play_pause
                    )
                )
                actions.add(
                    RemoteAction(
                        img3,
                        next_video_text,
                        next_video_desc,
                        pendIntent_next_video
                    )
                )


                // Built from the service's video size; for example, 1920 by 1080 gives a 16:9
                // window.
                val aspectRatio = Rational(
                    videoService?.videoWidth ?: 0,
                    videoService?.videoHeight ?: 0,
                )

                // Any failure, including the platform rejecting the ratio, is swallowed, and the
                // previous parameters stay in place.
                setPictureInPictureParams(
                    PictureInPictureParams.Builder()
                        .setAspectRatio(aspectRatio)
                        .setActions(actions)
                        .build()
                );
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * HideOverlaysTask code 1, posted by the pinch callback and by applyScaleMode.
     */
    private val hideIndicatorsTask = HideOverlaysTask(1, this)

    /**
     * Also called directly with the lock or unlock view from onPictureInPictureModeChanged and
     * onKeyDown, so those paths share the lock logic.
     */
    override fun onClick(view: View?) {
        when (view?.getId()) {

            R.id.btn_lock -> {

                // Auto-show is turned off and the controller hidden before useController is
                // cleared, so no controller appears while the screen is locked.
                findViewById<MyCustomPlayerView>(R.id.player_view).setControllerAutoShow(false)
                findViewById<MyCustomPlayerView>(R.id.player_view).hideController()

                findViewById<MyCustomPlayerView>(R.id.player_view).useController = false
                // The flag sits in the object shared with touchListener, and onKeyDown reads it to
                // block back and home.
                mLocked.locked = true


                findViewById<ImageView>(R.id.btn_unlock).visibility = View.VISIBLE
            }

            // Reverses the lock steps: clears the flag, hides the unlock button and restores the
            // controller with auto-show.
            R.id.btn_unlock -> {
                mLocked.locked = false

                findViewById<ImageView>(R.id.btn_unlock).visibility = View.GONE

                findViewById<MyCustomPlayerView>(R.id.player_view).useController = true
                findViewById<MyCustomPlayerView>(R.id.player_view).setControllerAutoShow(true)


            }
            // Sends the same "5" action as the Next PiP action; btn_prev likewise sends the "4"
            // used by the Previous action.
            R.id.btn_next -> {
                sendBroadcast(Intent("5"))
            }
            R.id.btn_crop -> {
                // Passes true so the new mode's label is shown on tv_seeking.
                applyScaleMode(true)
            }
            R.id.btn_prev -> {
                sendBroadcast(Intent("4"))
            }
            R.id.btn_speed -> {
               // The player may be null if the service has not connected yet.
               PlaybackSpeedDialog(
                    this@VideoPlayerActivity,
                    windowManager,
                    videoService?.player
                ).show()
            }
            R.id.btn_pip -> {
                val apiVersion = Build.VERSION.SDK_INT

                // PiP requires API 26 or later and the device feature. Without the feature a
                // message is shown; below API 26 the tap does nothing, and the button is hidden
                // there anyway.
                if (apiVersion >= Build.VERSION_CODES.O) {
                    if (packageManager.hasSystemFeature(
                            PackageManager.FEATURE_PICTURE_IN_PICTURE
                        )
                    ) {
                        // On API 26 to 29 the screen enters PiP without parameters, and the call
                        // to updatePictureInPictureActions after this block sets the actions and
                        // aspect ratio once the activity is in PiP.
                        if (apiVersion <= Build.VERSION_CODES.Q) {
                            // This is the PendingIntent that is invoked when a user clicks on the action item.
                            // You need to use distinct request codes for each PendingIntent.
                            val intent_prev_video = Intent("4")
                            val pendIntent_prev_video =
                                PendingIntent.getBroadcast(
                                    this,
                                    1,
                                    intent_prev_video,
                                    PendingIntent.FLAG_IMMUTABLE
                                )

                            val intent_play_pause = Intent("3")
                            val pendIntent_play_pause =
                                PendingIntent.getBroadcast(
                                    this,
                                    2,
                                    intent_play_pause,
                                    PendingIntent.FLAG_IMMUTABLE
                                )

                            val intent_next_video = Intent("5")
                            val pendIntent_next_video =
                                PendingIntent.getBroadcast(
                                    this,
                                    3,
                                    intent_next_video,
                                    PendingIntent.FLAG_IMMUTABLE
                                )

                            val img1: Icon = Icon.createWithResource(this, R.drawable.ic_previous)
                            val img2: Icon =
                                Icon.createWithResource(this, R.drawable.ic_pause)
                            val img3: Icon = Icon.createWithResource(this, R.drawable.ic_next)


                            val prev_video_text = "Previous"
                            val token_play_pause_text = "Toggle"
                            val next_video_text = "Next"

                            val prev_video_desc = "Previous video in the queue"
                            val play_pause_desc = "Toggle playback"
                            val next_video_desc = "Next video in the queue"

                            val actions: MutableList<RemoteAction> = ArrayList()
                            actions.add(
                                RemoteAction(
                                    img1,
                                    prev_video_text,
                                    prev_video_desc,
                                    pendIntent_prev_video
                                )
                            )
                            actions.add(
                                RemoteAction(
                                    img2,
                                    token_play_pause_text,
                                    play_pause_desc,
                                    pendIntent_play_pause
                                )
                            )
                            actions.add(
                                RemoteAction(
                                    img3,
                                    next_video_text,
                                    next_video_desc,
                                    pendIntent_next_video
                                )
                            )

                            enterPictureInPictureMode()

                        } else {

                            // Above API 29 the actions go into the parameters at entry. The middle
                            // action always shows the pause icon here.
                            val params =
                                PictureInPictureParams.Builder()

                            val intent_prev_video = Intent("4")
                            val pendIntent_prev_video =
                                PendingIntent.getBroadcast(
                                    this@VideoPlayerActivity,
                                    1,
                                    intent_prev_video,
                                    PendingIntent.FLAG_IMMUTABLE
                                )

                            val intent_play_pause = Intent("3")
                            val pendIntent_play_pause =
                                PendingIntent.getBroadcast(
                                    this@VideoPlayerActivity,
                                    2,
                                    intent_play_pause,
                                    PendingIntent.FLAG_IMMUTABLE
                                )

                            val intent_next_video = Intent("5")
                            val pendIntent_next_video =
                                PendingIntent.getBroadcast(
                                    this@VideoPlayerActivity,
                                    3,
                                    intent_next_video,
                                    PendingIntent.FLAG_IMMUTABLE
                                )

                            val img1: Icon =
                                Icon.createWithResource(this@VideoPlayerActivity, R.drawable.ic_previous)
                            val img2: Icon =
                                Icon.createWithResource(this@VideoPlayerActivity, R.drawable.ic_pause)
                            val img3: Icon =
                                Icon.createWithResource(this@VideoPlayerActivity, R.drawable.ic_next)

                            val prev_video_text = "Previous"
                            val token_play_pause_text = "Toggle"
                            val next_video_text = "Next"

                            val prev_video_desc = "Previous video in the queue"
                            val play_pause_desc = "Toggle playback"
                            val next_video_desc = "Next video in the queue"

                            val items = listOf(
                                RemoteAction(
                                    img1,
                                    prev_video_text,
                                    prev_video_desc,
                                    pendIntent_prev_video
                                ),
                                RemoteAction(
                                    img2,
                                    token_play_pause_text,
                                    play_pause_desc,
                                    pendIntent_play_pause
                                ),
                                RemoteAction(
                                    img3,
                                    next_video_text,
                                    next_video_desc,
                                    pendIntent_next_video
                                )
                            )

                            enterPictureInPictureMode(
                                params.setActions(items).build()
                            )
                        }

                        // Runs after both branches. Above API 29 its version check makes it return
                        // without doing anything.
                        updatePictureInPictureActions()

                    } else {
                        PlaylistDialogHelper.showMessage(
                            this@VideoPlayerActivity,
                            "PIP is disabled by your phone."
                        )
                    }

                }
            }
            R.id.btn_rotate -> {
                // Reads the current orientation and requests the other one, in its sensor variant,
                // so the device may still flip between the two portrait or two landscape
                // directions.
                val screenOrientation = resources.configuration.orientation
                if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Log.d("MY_DEBUG_TAG", "onClick: IS PORTRAIT. REQUESTING LANDSCAPE..........")
                    this.requestedOrientation =
                        (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                } else {
                    Log.d("MY_DEBUG_TAG", "onClick: IS LANDSCAPE. REQUESTING PORTRAIT..........")
                    this.requestedOrientation =
                        (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)

                }
            }
            R.id.btn_night -> {
                // The night cover's visibility is the state; the button's activated flag is kept
                // in step with it.
                if (findViewById<LinearLayout>(R.id.player_night_cover)
                        ?.getVisibility() == View.GONE
                ) {
                    findViewById<LinearLayout>(R.id.player_night_cover).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.btn_night).setActivated(true)
                } else {
                    findViewById<LinearLayout>(R.id.player_night_cover).visibility =
                        View.GONE
                    findViewById<ImageView>(R.id.btn_night).setActivated(false)
                }
            }
            R.id.btn_mute -> {
                // The music stream volume is saved before it is set to 0, and the unmute path
                // restores it. Flags of 0 mean the system shows no volume UI. For example, muting
                // at volume 7 and then unmuting returns the stream to 7.
                if (volumeState == VolumeState.unmuted) {
                    volumeState = VolumeState.muted

                    // mute audio
                    val audioManager =
                        getSystemService(AUDIO_SERVICE) as AudioManager
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        0,
                        0
                    )

                    findViewById<ImageView>(R.id.btn_mute).setActivated(true);
                } else {
                    volumeState = VolumeState.unmuted

                    // unmute audio
                    val audioManager =
                        getSystemService(AUDIO_SERVICE) as AudioManager
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        savedVolume,
                        0
                    )
                    findViewById<ImageView>(R.id.btn_mute).setActivated(false);

                }
            }
            R.id.btn_shuffle -> {
                try {
                    // cycles the stored repeat mode 1 -> 4 -> 3 -> 2 -> 1
                    var repeatmode = 4
                    // A stored value outside 1 to 4 leaves the initial 4 in place.
                    when (PlaylistDialogHelper.getRepeatMode(this@VideoPlayerActivity)) {
                        1 -> {
                            repeatmode = 4
                        }
                        2 -> {
                            repeatmode = 1
                        }
                        3 -> {
                            repeatmode = 2
                        }
                        4 -> {
                            repeatmode = 3
                        }
                    }
                    PlaylistDialogHelper.setRepeatMode(this, repeatmode)
                    // Updates the icon from the value just stored, so the icon and the preference
                    // agree.
                    updateRepeatIcon(repeatmode)
                } catch (e: Exception) {
                }

            }
            R.id.btn_volume -> {
                volumeDialog.show()
            }
            R.id.btn_brightness -> {
                // A new BrightnessDialog is created on every tap.
                val brightnessDialog = BrightnessDialog(this)
                brightnessDialog.show()
            }
            R.id.btn_ab_repeat -> {
                // A null value counts as false, so the first tap sets true. postValue delivers on
                // the main thread later, and the early return covers an unbound service.
                if (videoService?.abRepeat?.value ?: false) {
                    videoService?.abRepeat?.postValue(false) ?: return
                } else {
                    videoService?.abRepeat?.postValue(true) ?: return

                }
            }
        }
    }

    /**
     * Maps the stored repeat mode to the btn_shuffle icon: 1 exo_controls_repeat_all, 2
     * exo_controls_repeat_one, 3 exo_controls_shuffle_on, 4 ic_repeat_off. Any other value leaves
     * the current icon unchanged.
     */
    fun updateRepeatIcon(m: Int) {
        val w = when (m) {
            1 -> {
                R.drawable.exo_controls_repeat_all
            }
            2 -> {
                R.drawable.exo_controls_repeat_one
            }
            3 -> {
                R.drawable.exo_controls_shuffle_on
            }
            4 -> {
                R.drawable.ic_repeat_off
            }
            else -> {
                return
            }
        }
        findViewById<ImageView>(R.id.btn_shuffle).setImageResource(w)
    }

    override fun onStart() {
        super.onStart()
        // Registers the receiver for the two actions that finish this screen.
        registerReceiver(finishReceiver, IntentFilter().apply {
            addAction("17")

            addAction("12")

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onStart. The receiver stays registered while the screen
        // is stopped, so either action still finishes it in the background.
        unregisterReceiver(finishReceiver)
        // Every resume binds the same connection, so one unbind releases it. A screen that never
        // resumed has nothing bound.
        try {
            unbindService(serviceConnection)
        } catch (_: IllegalArgumentException) {
        }
    }

    override fun onWindowAttributesChanged(parms: WindowManager.LayoutParams?) {
        // Only defers to the superclass.
        super.onWindowAttributesChanged(parms)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration?) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        // Re-installs the insets listener when the window leaves multi-window mode.
        if (!isInMultiWindowMode) setupInsetsListener()
    }

    override fun onResume() {
        super.onResume()
        // Cleared on every resume so that leaving PiP while visible unlocks instead of finishing.
        isStopped = false
        // The service is started as well as bound, so it outlives the binding. It is bound again
        // on every resume and unbound when the screen is destroyed.
        startService(Intent(this@VideoPlayerActivity, VideoService::class.java).setData(intent.data))

        bindService(
            Intent(this@VideoPlayerActivity, VideoService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onPause() {
        super.onPause()
        Log.d("MY_DEBUG_TAG", "onPause player acitivity")
        // Before API 24 the broadcast is sent on pause. From API 24 onCreate's onStop handles it,
        // because a paused activity can still be visible in multi-window or PiP.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (PlaylistDialogHelper.preferences == null) {
                PlaylistDialogHelper.preferences = getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
            }
            // The != true check means a missing key or null preferences count as "not in
            // background" and send "16". Only a stored true skips it.
            if (PlaylistDialogHelper.preferences?.getBoolean("bg", false) != true) {
                sendBroadcast(Intent("16"))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d("MY_DEBUG_TAG", "onStop player acitivity")
        // Read when PiP ends, to finish the screen instead of unlocking it.
        isStopped = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (PlaylistDialogHelper.preferences == null) {
                PlaylistDialogHelper.preferences = getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
            }
            if (PlaylistDialogHelper.preferences?.getBoolean("bg", false) != true) {
                // Same "bg" check as onPause, used on API 24 and later.
                sendBroadcast(Intent("16"))
            }
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean
    ) {
        // The shared PiP state is updated before the lock changes below.
        PipModeState.current.update(isInPictureInPictureMode);

        if (isInPictureInPictureMode) {
            // Entering PiP locks the controls through the normal click path, then hides the unlock
            // button that the lock would otherwise show in the small window.
            onClick(findViewById<View>(R.id.btn_lock))
            findViewById<View>(R.id.btn_unlock).visibility = View.GONE
        } else {

            // If the activity was already stopped when PiP ended, it finishes; otherwise the
            // controls are unlocked again.
            if (isStopped) {
                finish()
            } else {
                onClick(findViewById<View>(R.id.btn_unlock))
            }

        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Every branch, including the else branch, returns true, so no key reaches the default
        // handling.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // When locked, back only shows a message and then reaches the final return true,
                // which consumes it.
                if (!mLocked.locked) {
                    onBackPressedDispatcher.onBackPressed()
                    return true
                } else {
                    PlaylistDialogHelper.showMessage(this@VideoPlayerActivity, "locked")
                }
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                // The handler is cleared so an earlier hide cannot close the dialog mid-press.
                // Then the dialog's seekbar moves one step and the dialog hides 1000 ms after the
                // last press. SeekBar clamps progress to its range, so presses at either end
                // change nothing.
                uiHandler?.removeCallbacksAndMessages(null)
                val dialog = volumeDialog
                dialog.show()
                dialog.findViewById<SeekBar>(R.id.seekbar).progress = dialog.findViewById<SeekBar>(R.id.seekbar).progress + 1
                uiHandler?.postDelayed(hideVolumeDialogTask, 1000)
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {

                uiHandler?.removeCallbacksAndMessages(null)
                val dialog = volumeDialog
                dialog.show()
                dialog.findViewById<SeekBar>(R.id.seekbar).progress = dialog.findViewById<SeekBar>(R.id.seekbar).progress - 1
                uiHandler?.postDelayed(hideVolumeDialogTask, 1000)
                return true
            }
            // Assist keys are consumed and do nothing.
            KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_ASSIST -> {
                return true;
            }
            KeyEvent.KEYCODE_POWER -> {
                // Power simulates a tap on the opposite button, so each press toggles the lock.
                onClick(findViewById<ImageView>(if (mLocked.locked) R.id.btn_unlock else R.id.btn_lock))
                return true
            }
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_MENU -> {
                // Home, move-home and menu are always consumed; the message appears only while
                // locked.
                if (mLocked.locked) PlaylistDialogHelper.showMessage(this@VideoPlayerActivity, "Locked")
                return true;
            }
            else -> {
                return true
            }
        }
        return true
    }

    /**
     * Advances scaleMode one step and resizes the video surface to match. The cycle is
     * HundredPercent, Fit, Stretch, Cropped, then back to HundredPercent, and each branch is named
     * after the mode it leaves.
     */
    fun applyScaleMode(shouldShowName: Boolean) {
        try {
            // Clears pending tasks so an earlier hide cannot remove the label this call shows.
            uiHandler?.removeCallbacksAndMessages(null)

            if(shouldShowName) findViewById<View>(R.id.tv_seeking).setVisibility(View.VISIBLE)

            val surfaceView = findViewById<MyCustomPlayerView>(R.id.player_view).videoSurfaceView

            // The !! throws when the view has no surface, and the catch below turns that into a
            // snackbar.
            val surfaceParams = surfaceView!!.getLayoutParams()

            // each call switches to the mode that follows the current one
            when (scaleMode) {
                ScaleMode.HundredPercent -> {
                    findViewById<TextView>(R.id.tv_seeking).setText("  Fit  ")
                    // Fits the longer side of the player view and scales the other side by the
                    // video's aspect ratio.
                    if (findViewById<View>(R.id.player_view).width > findViewById<View>(R.id.player_view).height) {
                        // landscape
                        surfaceParams.height = findViewById<View>(R.id.player_view).height
                        // Landscape example: a 1920 by 1080 view with a 1280 by 720 video gives r
                        // 1.778, height 1080 and width 1920. A 640 by 480 video gives width 1440.
                        val r: Float = videoService!!.videoWidth.toFloat() / videoService!!.videoHeight
                        surfaceParams.width = (findViewById<View>(R.id.player_view).height * r).toInt()
                    } else {
                        // portrait
                        surfaceParams.width = findViewById<View>(R.id.player_view).width
                        // Portrait example: a 1080 by 1920 view with a 1280 by 720 video gives r
                        // 0.5625, width 1080 and height 607.
                        val r: Float = videoService!!.videoHeight.toFloat() / videoService?.videoWidth!!
                        surfaceParams.height = (findViewById<View>(R.id.player_view).width * r).toInt()
                    }
                    scaleMode = ScaleMode.Fit
                }
                ScaleMode.Fit -> {
                    findViewById<TextView>(R.id.tv_seeking).setText("  Stretched  ")
                    // Stretch fills the player view in both directions, regardless of the video's
                    // aspect ratio.
                    surfaceParams.height = findViewById<View>(R.id.player_view).height
                    surfaceParams.width = findViewById<View>(R.id.player_view).width
                    scaleMode = ScaleMode.Stretch
                    Log.d("MY_DEBUG_TAG", "Stretched")

                }
                ScaleMode.Stretch -> {
                    findViewById<TextView>(R.id.tv_seeking).setText("  Cropped  ")
                    if (findViewById<View>(R.id.player_view).width > findViewById<View>(R.id.player_view).height) {
                        // landscape

                        // W1 /H1=W2/H2

                        val width1 = findViewById<View>(R.id.player_view).width.toFloat()
                        val height1 = findViewById<View>(R.id.player_view).width.toFloat()
                        val r: Float = videoService!!.videoHeight.toFloat() / videoService!!.videoWidth

                        // Both height1 and width2 hold the player width. For a 1920-wide view and
                        // a 1280 by 720 video, r is 0.5625, so the surface becomes 1920 by 1080. A
                        // 1440 by 1080 video gives r 0.75, so the surface becomes 1920 by 1440.
                        val height2 = r * height1
                        val width2 =height1

                        surfaceParams.height = height2.toInt()
                        surfaceParams.width = width2.toInt()

                        val sizeLog =
                            "height " + height2 + "    and width  " + width2 + "     screenHeigth " + width1 + "       R " + r + "   videoWidth " + videoService!!.videoWidth
                        Log.d("MY_DEBUG_TAG", sizeLog)
                    } else {
                        // portrait
                        surfaceParams.height = findViewById<View>(R.id.player_view).height
                        // Portrait example: a 1080 by 1920 view with a 1280 by 720 video gives
                        // height 1920 and width 3413. That is wider than the view, so centring
                        // trims both sides.
                        val r: Float = videoService!!.videoWidth.toFloat() / videoService?.videoHeight!!
                        surfaceParams.width = (r * findViewById<View>(R.id.player_view).height).toInt()
                    }
                    scaleMode = ScaleMode.Cropped
                    Log.d("MY_DEBUG_TAG", "Cropped")
                }
                ScaleMode.Cropped -> {
                    findViewById<TextView>(R.id.tv_seeking).setText("  Video size  ")
                    // Each side is the smaller of the video and view sizes, taken separately. A
                    // 1280 by 720 video in a 1920 by 1080 view stays 1280 by 720, while a 3840 by
                    // 720 video becomes 1920 by 720 and loses its aspect ratio.
                    surfaceParams.height =
                        if (videoService!!.videoHeight < findViewById<View>(R.id.player_view).height) videoService!!.videoHeight else findViewById<View>(
                            R.id.player_view
                        ).height
                    surfaceParams.width =
                        if (videoService!!.videoWidth < findViewById<View>(R.id.player_view).width) videoService!!.videoWidth else findViewById<View>(
                            R.id.player_view
                        ).width
                    scaleMode = ScaleMode.HundredPercent
                    Log.d("MY_DEBUG_TAG", "100%")
                }
            }

            (surfaceParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER

            // The cast above throws if the surface's parent does not use FrameLayout parameters.
            // That error is caught below.
            surfaceView.setLayoutParams(surfaceParams)

            // Resets any scale on the surface so the new size shows at 1:1.
            findViewById<MyCustomPlayerView>(R.id.player_view).videoSurfaceView?.scaleX=1f
            findViewById<MyCustomPlayerView>(R.id.player_view).videoSurfaceView?.scaleY=1f

            // Hides the label after 400 ms. This is posted only when every step above succeeded.
            uiHandler!!.postDelayed(hideIndicatorsTask, hideDelayMs)
        } catch (e: Exception) {
            // An exception thrown before a branch assigns scaleMode leaves the mode unchanged, so
            // the next call retries the same step.
            Snackbar.make(
                findViewById<MyCustomPlayerView>(R.id.player_view),
                "error occurred ${e.message}",
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Runs for the configuration changes the activity handles itself. It recomputes the tap
     * midpoint at once and rescales after a 1000 ms delay, since applyScaleMode reads the player
     * view's width and height.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        halfScreenWidth = resources.displayMetrics.widthPixels / 2
        findViewById<MyCustomPlayerView>(R.id.player_view).hideController()
        uiHandler?.postDelayed(object : Runnable {
            override fun run() {

                invalidateOptionsMenu()
                // Setting HundredPercent first makes applyScaleMode apply Fit, and passing false
                // shows no label.
                scaleMode = ScaleMode.HundredPercent;
                applyScaleMode(false)

            }
        }, 1000);
    }


    /**
     * 0 carries no system UI flags, so assigning it clears every flag set for immersive mode.
     */
    val DEFAULT_FLAG = 0
    /**
     * Written when muting and read when unmuting, to restore the earlier stream volume.
     */
    private var savedVolume = AudioManager.STREAM_MUSIC


    fun setupInsetsListener() {
        // The version test short-circuits, so isInPictureInPictureMode, an API 24 call, is
        // evaluated only on API 24 and later. In PiP no listener is installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
            !isInPictureInPictureMode) {

            try {

                // Pads the controller by the system window insets, so its controls clear the bars,
                // and gives the unlock button the same margins.
                findViewById<RelativeLayout>(R.id.custom_controller)?.setOnApplyWindowInsetsListener { v, insets ->

                    insets?.systemWindowInsetTop

                    findViewById<RelativeLayout>(R.id.custom_controller)?.setPadding(
                        insets?.systemWindowInsetLeft ?: 0,
                        insets?.systemWindowInsetTop ?: 0,
                        insets?.systemWindowInsetRight ?: 0,
                        insets?.systemWindowInsetBottom ?: 0,
                    )

                    val unlockBtn = findViewById<ImageView>(R.id.btn_unlock)
                    val unlockBtnLayoutParams = unlockBtn.layoutParams as ConstraintLayout.LayoutParams
                    unlockBtnLayoutParams.setMargins(
                        insets?.systemWindowInsetLeft ?: 0,
                        insets?.systemWindowInsetTop ?: 0,
                        insets?.systemWindowInsetRight ?: 0,
                        insets?.systemWindowInsetBottom ?: 0
                    )
                    unlockBtn.layoutParams = unlockBtnLayoutParams


                    // Consuming the insets stops child views from applying them a second time.
                    insets?.consumeSystemWindowInsets()!!
                }

            } catch (e: java.lang.Exception) {
            }
        }
    }

    /**
     * Tracks only whether this screen muted the stream through btn_mute.
     */
    enum class VolumeState { muted, unmuted }
    /**
     * Declaration order does not matter; the cycle between modes is defined in applyScaleMode.
     */
    enum class ScaleMode { Fit, Stretch, HundredPercent, Cropped }

}
