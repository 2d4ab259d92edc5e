/*
 * A bound, started service that owns one ExoPlayer and a queue of video rows. onStartCommand
 * resolves the given URI to a file path, loads the stored videos of that file's folder on IO, then
 * sets queue and index and plays on the main thread. Player callbacks are copied into LiveData
 * fields for the screen, and the screen's broadcasts go through the commands receiver into
 * playCurrent and moveTo. When an item ends, the repeat mode from PlaylistDialogHelper picks what
 * plays next. onCreate must run before anything touches trackSelector or player.
 */
package com.ixroria.nixonplayer.services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.MutableLiveData
import app.media.player.tracks.AudioTrackDialogBuilder
import app.rename.MediaPathResolver
import app.rename.PlaylistDialogHelper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.video.VideoSize
import com.ixroria.nixonplayer.core.database.NixonDatabase
import com.ixroria.nixonplayer.models.ModelVideo
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays a queue of videos: the videos of the opened file's folder, by name, starting at that file.
 * The player screen binds to it and sends its commands as broadcasts.
 */
class VideoService : Service() {

    /**
     * onBind returns this, so a screen bound in the same process can call the service object
     * directly.
     */
    inner class VideoBinder : Binder() {
        val service: VideoService get() = this@VideoService
    }

    /**
     * Created in onCreate before the player, which it is wired into; audioTracks reads it, so it
     * cannot be used before onCreate.
     */
    lateinit var trackSelector: DefaultTrackSelector
    var player: SimpleExoPlayer? = null
    /**
     * The last size the player reported, also published through videoSize; both stay zero until
     * the first video size arrives.
     */
    var videoWidth = 0
    var videoHeight = 0

    /**
     * Set on the main thread by playCurrent and by the player listener; abRepeat starts false and
     * nothing here changes it.
     */
    val nowPlaying = MutableLiveData<ModelVideo>()
    val isPlaying = MutableLiveData<Boolean>()
    val videoSize = MutableLiveData<VideoSize>()
    val playbackState = MutableLiveData<Int>()
    val abRepeat = MutableLiveData(false)

    /**
     * Replaced together with index when a start command finishes loading; moveTo keeps index
     * inside the queue's bounds.
     */
    private var queue: List<ModelVideo> = emptyList()
    private var index = 0

    /** The playing video's audio tracks, one per track group of each audio renderer. */
    val audioTracks: ArrayList<AudioTrackDialogBuilder.Track>
        get() {
            val tracks = ArrayList<AudioTrackDialogBuilder.Track>()
            // Nothing is mapped before the player's first track selection, so the list is empty
            // then.
            val info = trackSelector.currentMappedTrackInfo ?: return tracks
            for (renderer in 0 until info.rendererCount) {
                if (info.getRendererType(renderer) != C.TRACK_TYPE_AUDIO) continue
                val groups = info.getTrackGroups(renderer)
                for (group in 0 until groups.length) {
                    // A group takes its name from its first format: the label, then the language,
                    // then a number counted over all tracks found so far. For example, with two
                    // tracks already added, an unnamed third becomes "Track 3".
                    val format = groups[group].getFormat(0)
                    val label = format.label ?: format.language ?: "Track ${tracks.size + 1}"
                    tracks.add(AudioTrackDialogBuilder.Track(label, renderer, group))
                }
            }
            return tracks
        }

    /**
     * Does nothing while player is null. Otherwise 1 plays the current item, 3 toggles play and
     * pause, 4 and 5 step back or forward through the queue and wrap at the ends, 16 pauses, and
     * 24 and 25 seek ten seconds forward or back.
     */
    private val commands = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val p = player ?: return
            when (intent.action) {
                "1" -> playCurrent()
                "3" -> if (p.isPlaying) p.pause() else p.play()
                "4" -> moveTo(index - 1)
                "5" -> moveTo(index + 1)
                "16" -> p.pause()
                "24" -> p.seekTo(p.currentPosition + SEEK_MS)
                "25" -> p.seekTo(maxOf(0, p.currentPosition - SEEK_MS))
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The selector is created first so the builder can use it.
        trackSelector = DefaultTrackSelector(this)
        player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build().apply {
            addListener(object : Player.Listener {
                override fun onIsPlayingChanged(playing: Boolean) {
                    this@VideoService.isPlaying.value = playing
                }

                // Also cached in the plain videoWidth and videoHeight fields for callers that read
                // fields rather than LiveData.
                override fun onVideoSizeChanged(size: VideoSize) {
                    videoWidth = size.width
                    videoHeight = size.height
                    this@VideoService.videoSize.value = size
                }

                override fun onPlaybackStateChanged(state: Int) {
                    this@VideoService.playbackState.value = state
                    // An item that ends hands control to onItemEnded, where the repeat mode
                    // decides what happens next.
                    if (state == Player.STATE_ENDED) onItemEnded()
                }
            })
        }
        // The filter lists exactly the actions that the commands receiver handles.
        registerReceiver(commands, IntentFilter().apply {
            listOf("1", "3", "4", "5", "16", "24", "25").forEach { addAction(it) }
        })
    }

    /**
     * Nothing starts without a data URI. The queue is built on IO because it reads the database
     * and file sizes. queue, index and playback are then set together on Main, the thread the
     * player was built on.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uri = intent?.data ?: return START_NOT_STICKY
        CoroutineScope(Dispatchers.IO).launch {
            val videos = queueFor(uri)
            withContext(Dispatchers.Main) {
                queue = videos.first
                index = videos.second
                playCurrent()
            }
        }
        // NOT_STICKY, so Android does not restart the service with a null intent after the process
        // is killed.
        return START_NOT_STICKY
    }

    /** The stored videos of the file's folder and the file's place among them, or the file alone. */
    private fun queueFor(uri: Uri): Pair<List<ModelVideo>, Int> {
        // When no file path can be resolved, the URI's own string becomes the path, so such a file
        // still plays from that string.
        val path = MediaPathResolver.getPath(this, uri) ?: uri.toString()
        val file = File(path)
        val folder = file.parent
        // A path with no parent folder skips the database and plays alone.
        val stored = if (folder == null) emptyList()
        else NixonDatabase.getInstance(this).dao().getVideosInFolder(folder)
        // Matches by exact full path. For example, opening b.mp4 in a folder that stores a.mp4,
        // b.mp4 and c.mp4 gives those three rows by name and index 1.
        val at = stored.indexOfFirst { it.fullPath == path }
        if (at >= 0) return stored to at
        // A file not found among the stored rows becomes a one-item queue built from the file
        // itself: id 0, duration 0, and both dates set to its last-modified time. The row is not
        // inserted.
        val alone = ModelVideo(
            0, name = file.name, fileLocation = folder, folderName = folder?.let { File(it).name },
            fullPath = path, size = file.length(), duration = 0, dateCreated = file.lastModified(),
            dateModified = file.lastModified(), height = null, width = null, canceled = false,
            apiVersion = 0, isCorrupted = false, canceledDone = false,
        )
        return listOf(alone) to 0
    }

    private fun playCurrent() {
        // An empty queue, an index past its end, or a released player does nothing.
        val video = queue.getOrNull(index) ?: return
        val p = player ?: return
        // Compares with the previous row by fullPath to decide whether the player must load a new
        // item.
        val same = nowPlaying.value?.fullPath == video.fullPath
        // Set again for the same file too, so that the screen sees the row as it is stored now.
        nowPlaying.value = video
        // A different file is loaded from its path and prepared. The same file keeps its position
        // and is only rewound if it had ended. For example, in a one-item queue under repeat mode
        // 1, moveTo wraps back to index 0 and this branch rewinds it.
        if (!same) {
            p.setMediaItem(MediaItem.fromUri(video.fullPath!!))
            p.prepare()
        } else if (p.playbackState == Player.STATE_ENDED) {
            p.seekTo(0)
        }
        p.play()
    }

    /** Loads a subtitle file into the playing video, keeping its position. */
    fun loadSubtitle(file: File) {
        // Rebuilds the current MediaItem with this subtitle as its only one. Passing false to
        // setMediaItem keeps the playback position, and prepare reloads the item. Any extension
        // not listed, in any letter case, is read as SubRip.
        val p = player ?: return
        val item = p.currentMediaItem ?: return
        val mimeType = when (file.extension.lowercase()) {
            "ssa", "ass" -> MimeTypes.TEXT_SSA
            "vtt" -> MimeTypes.TEXT_VTT
            "xml", "ttml", "dfxp" -> MimeTypes.APPLICATION_TTML
            else -> MimeTypes.APPLICATION_SUBRIP
        }
        // Marked as default so the text track is selected without a separate choice.
        val subtitle = MediaItem.Subtitle(Uri.fromFile(file), mimeType, null, C.SELECTION_FLAG_DEFAULT)
        p.setMediaItem(item.buildUpon().setSubtitles(listOf(subtitle)).build(), false)
        p.prepare()
    }

    /**
     * Wraps with floorMod, so with 5 items position -1 becomes 4 and position 5 becomes 0. An
     * empty queue leaves index unchanged.
     */
    private fun moveTo(position: Int) {
        if (queue.isEmpty()) return
        index = Math.floorMod(position, queue.size)
        playCurrent()
    }

    /**
     * Mode 1 goes on to the next item and wraps to the first after the last. Mode 2 rewinds the
     * same item. Mode 3 jumps to a random item, possibly the same one. Mode 4 advances but stops
     * after the last item. Any other value leaves the player ended.
     */
    private fun onItemEnded() {
        when (PlaylistDialogHelper.getRepeatMode(this)) {
            1 -> moveTo(index + 1)
            2 -> player?.seekTo(0)
            3 -> moveTo(Random.nextInt(queue.size))
            4 -> if (index < queue.size - 1) moveTo(index + 1)
        }
    }

    /**
     * Each bind gets a new binder, and every binder points at this service.
     */
    override fun onBind(intent: Intent?): IBinder = VideoBinder()

    override fun onDestroy() {
        // The receiver is unregistered before release so no command reaches a released player.
        // Clearing player makes playCurrent and loadSubtitle return early afterwards.
        unregisterReceiver(commands)
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        /**
         * The step used by the seek commands, ten seconds.
         */
        private const val SEEK_MS = 10_000L
    }
}
