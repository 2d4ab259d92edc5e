/*
 * Handles touch gestures for a view and provides media helpers. onTouch forwards each event to the
 * gesture detector, then scales, moves or rotates view according to its flags, keeping the last
 * raw position and two-finger angle between events. The companion converts Uris to paths, shows
 * toasts and lists a playlist's contents.
 */
package app.rename

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Toast
import app.media.player.ui.LockState
import com.ixroria.nixonplayer.core.database.NixonDatabase
import com.ixroria.nixonplayer.models.ModelPlaylistMusic
import com.ixroria.nixonplayer.models.ModelPlaylistVideo
import kotlin.coroutines.Continuation
import kotlin.math.atan2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Touch listener of a view: hands each touch to [gestureDetector] and, when allowed, pinch-zooms,
 * pans and rotates the view. While [lockState] is locked every gesture is ignored.
 */
class MediaPathResolver(
    private val view: View?,
    private val gestureDetector: GestureDetector?,
    private val rotate: Boolean,
    private val zoom: Boolean,
    private val move: Boolean
) : View.OnTouchListener {

    /**
     * When this is null, the view is never treated as locked.
     */
    var lockState: LockState? = null
    var scaleListener: OnScaleListener? = null

    /**
     * These are raw screen coordinates, because view-relative ones shift as the view itself moves.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Angle in degrees between the first two pointers at the last event.
     */
    private var lastAngle = 0f

    private val scaleDetector = view?.let {
        ScaleGestureDetector(it.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Scaling is uniform: a scaleX of 1.0 with a factor of 1.1 becomes 1.1, and scaleY
                // copies it.
                it.scaleX *= detector.scaleFactor
                it.scaleY = it.scaleX
                scaleListener?.onScale(it.scaleX)
                return true
            }
        })
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Returning true consumes the event, so touches do nothing while the view is locked.
        if (lockState?.locked == true) return true
        gestureDetector?.onTouchEvent(event)
        if (zoom) scaleDetector?.onTouchEvent(event)
        val target = view ?: return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.rawX
                lastY = event.rawY
            }
            // Recording the angle when the second finger lands stops the first move from rotating
            // the view by the whole angle.
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) lastAngle = angleOf(event)
            MotionEvent.ACTION_MOVE -> {
                if (move && event.pointerCount == 1) {
                    target.translationX += event.rawX - lastX
                    target.translationY += event.rawY - lastY
                }
                if (rotate && event.pointerCount == 2) {
                    val angle = angleOf(event)
                    // Adds only the change, so going from 10° to 25° rotates the view by 15°.
                    target.rotation += angle - lastAngle
                    lastAngle = angle
                }
                // These are also updated after two-finger moves, so when only one finger remains,
                // moving continues from its current position.
                lastX = event.rawX
                lastY = event.rawY
            }
        }
        return true
    }

    /**
     * Gives the angle of pointer 1 as seen from pointer 0, in degrees from -180 to 180; dx 10 and
     * dy 10 give 45.
     */
    private fun angleOf(event: MotionEvent): Float = Math.toDegrees(
        atan2((event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble())
    ).toFloat()

    interface OnScaleListener {
        fun onScale(scaleFactor: Float)
    }

    /**
     * ShowMessageJob implements the suspend function type, so an instance can be passed straight
     * to launch. Its continuation parameter is never read.
     */
    object Tasks {
        /** Shows [message] as a short toast when launched on the main dispatcher. */
        class ShowMessageJob(
            private val context: Context,
            private val message: String,
            @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>? = null
        ) : suspend (CoroutineScope) -> Unit {
            override suspend fun invoke(scope: CoroutineScope) {
                showMessage(context, message)
            }
        }
    }

    companion object {
        /** The file path of a file Uri, a storage document or a content Uri with a data column. */
        @JvmStatic
        fun getPath(context: Context, uri: Uri): String? {
            if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
            // The document id has the form "volume:path". "primary:Music/a.mp3" becomes the
            // external storage directory plus /Music/a.mp3, and any other volume maps under
            // /storage/<volume>/.
            if (DocumentsContract.isDocumentUri(context, uri) && uri.authority == "com.android.externalstorage.documents") {
                val (volume, path) = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
                return if (volume.equals("primary", true)) "${Environment.getExternalStorageDirectory()}/$path"
                else "/storage/$volume/$path"
            }
            // Other Uris are resolved through their DATA column; no cursor, no row or any
            // exception gives null.
            return try {
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            } catch (_: Exception) {
                null
            }
        }

        fun showMessage(context: Context, text: String?) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }

        /** Shows a playlist's name and the videos it holds. */
        fun showDialog(activity: Activity, payload: Any?) {
            // The database is read on IO and the dialog is built on the main dispatcher. Music
            // playlists list no items, and other payload types show nothing.
            CoroutineScope(Dispatchers.IO).launch {
                val (name, held) = when (payload) {
                    is ModelPlaylistVideo -> payload.name to NixonDatabase.getInstance(activity).playlistDao()
                        .getVideosOfPlaylist(payload.id).map { it.name }
                    is ModelPlaylistMusic -> payload.name to emptyList()
                    else -> return@launch
                }
                withContext(Dispatchers.Main) {
                    AlertDialog.Builder(activity).setTitle(name).setItems(held.toTypedArray(), null).show()
                }
            }
        }
    }
}
