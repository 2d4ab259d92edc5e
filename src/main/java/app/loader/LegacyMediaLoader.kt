/*
 * Recursively walks a directory tree and turns each file whose name matches a video or music
 * suffix into a ModelVideo or ModelMusic record, which is handed to the shared mediaSink. Both
 * loaders call themselves once for each child entry; matching is a case-insensitive suffix test
 * against videoExtensions and musicExtensions. Duration and size come from MediaMetadataRetriever,
 * creation time comes from creationTimeOf, and for music the album-art URI comes from a MediaStore
 * lookup in findAlbumArtUri. mediaSink must be assigned before a scan starts, because a null sink
 * turns every save into a no-op while the walk still runs.
 */
package app.loader

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import app.rename.db.MediaSink
import com.ixroria.nixonplayer.models.ModelMusic
import com.ixroria.nixonplayer.models.ModelVideo
import java.io.File

/**
 * Walks the file system for video and music files and hands every item found
 * to [mediaSink].
 */
class LegacyMediaLoader {

    /**
     * All state lives in the companion object, so every scan shares one sink and one pair of
     * extension lists.
     */
    companion object {
        /**
         * Saves go through ?., so while this is null, files are still read and directories still
         * walked, but nothing is stored.
         */
        var mediaSink: MediaSink? = null

        /**
         * Entries are matched as name suffixes ignoring case, so "Clip.MKV" matches ".mkv", but a
         * bare name "mkv" with no dot does not.
         */
        val videoExtensions = arrayOf(".mp4",".fmp4",".webm",".matroska",".mkv",
            ".mpeg-ps",".mpeg",".mpg",".flv",".mpeg-ts",".wmv",".avi",".divx",".xvid",".rmvb",".rm",
            ".4k",".mov",".3gp",".m4v",".blu-ray",".ts",".m2ts",".swf",".asf",".vob",".h365",".hevc",
            ".ogv")

        /**
         * Only loadVideosAndMusics reads this list, and only after the video test has failed, so
         * the video list wins for any name that matches both.
         */
        val musicExtensions = arrayOf(".mp3", ".alac", ".pcm_mulaw", ".pcm_alaw", ".amrnb", ".amrwb", ".dca",
            ".au", ".m4a", ".ogg", ".wav", ".flac", ".amr", ".adts", ".aac", ".wma", ".dts", ".ac3",
            ".eac3", ".ape", ".cue", ".vorbis", ".mlp", ".truehd")

        /**
         * Returns true as soon as one suffix matches; for example, "holiday.Mp4" gives true.
         */
        suspend fun isVideoName(name: String): Boolean =
            videoExtensions.any { name.endsWith(it, ignoreCase = true) }

        /**
         * Below API 26 this returns 0, which callers treat as "unknown" and replace with
         * lastModified. On newer versions an IOException from readAttributes is not caught here.
         */
        fun creationTimeOf(f: File): Long {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return 0L
            return java.nio.file.Files
                .readAttributes(f.toPath(), java.nio.file.attribute.BasicFileAttributes::class.java)
                .creationTime().toMillis()
        }

        /**
         * Looks up the MediaStore music row whose DATA column equals the file's absolute path and
         * builds an album-art URI from its ALBUM_ID. For example, album id 42 yields the albumart
         * URI ending in "/42". It returns Uri.EMPTY when the cursor is null or has no rows.
         */
        fun findAlbumArtUri(context: Context, file: File): Uri {
            val musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Audio.Media.ALBUM_ID)
            // The path is bound through the ? placeholder rather than concatenated, so quotes in
            // file names do not break the query.
            val selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                    MediaStore.Audio.Media.DATA + " = ?"
            val cursor = context.applicationContext.contentResolver
                .query(musicUri, projection, selection, arrayOf(file.absolutePath), null)
            cursor?.let {
                // When several rows match, only the first one is used.
                if (it.count > 0) {
                    it.moveToFirst()
                    val albumId = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
                    val albumArtUri = Uri.parse("content://media/external/audio/albumart")
                    val trackArt = ContentUris.withAppendedId(albumArtUri, albumId)
                    // The cursor is closed on both the found path and the not-found path before
                    // returning.
                    it.close()
                    return trackArt
                }
                it.close()
            }
            return Uri.EMPTY
        }

        /** Recursively scans [file] for videos and saves each one through [mediaSink]. */
        suspend fun loadVideos(file: File) {
            // A directory named like "x.mp4" fails isFile, so it falls to the else branch and is
            // walked.
            if (isVideoName(file.name) && file.isFile) {
                val r = MediaMetadataRetriever()
                val filePath = file.parent
                // Takes the last segment of the parent path; "/storage/emulated/0/Movies" gives
                // "Movies". If the parent is null, folder is null.
                val folder = filePath?.substring(filePath.lastIndexOf(File.separator) + 1)
                val fullPath = file.absolutePath
                val size = file.length()
                var duration = 0L
                // If setDataSource or the duration read throws, duration stays 0 and the video is
                // still saved.
                try {
                    r.setDataSource(fullPath)
                    duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
                } catch (e: Exception) {
                    // ignore
                }
                val dateModified = file.lastModified()
                var dateCreated = creationTimeOf(file)
                // Covers pre-API-26 devices, where creationTimeOf always returns 0.
                if (dateCreated == 0L) dateCreated = dateModified
                // Height and width stay as metadata strings and may be null.
                val height = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val width = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val model = ModelVideo(
                    0,
                    name = file.name,
                    fileLocation = filePath,
                    folderName = folder,
                    fullPath = fullPath,
                    size = size,
                    duration = duration,
                    dateCreated = dateCreated,
                    dateModified = dateModified,
                    height = height,
                    width = width,
                    canceled = false,
                    apiVersion = 0,
                    isCorrupted = false,
                    canceledDone = true,
                )
                mediaSink?.saveVideo(model)
                // Release is wrapped so that a failure there does not abort the rest of the scan.
                try {
                    r.release()
                } catch (_: Exception) {
                }
            } else {
                if (file.isDirectory) {
                    // When the scan reaches "/storage/emulated" itself, the loader walks the
                    // children of "/storage/emulated/0" instead of this directory's own listing.
                    if (file.absolutePath == "/storage/emulated") {
                        File("/storage/emulated/0").listFiles()?.forEach { inner ->
                            loadVideos(inner)
                        }
                    } else {
                        // listFiles returns null for unreadable directories, and in that case
                        // nothing below them is visited.
                        file.listFiles()?.forEach {
                            loadVideos(it)
                        }
                    }
                }
            }
        }

        /**
         * Recursively scans [file] for videos and music and saves each one
         * through [mediaSink]. Directories under `Android/data/`, `Android/obb/`
         * and `Android/media/` are skipped, as are entries whose name starts
         * with a dot unless their path contains `.Statuses`.
         */
        suspend fun loadVideosAndMusics(context: Context, file: File) {
            // ".Statuses" may appear anywhere in the path, so hidden entries inside a ".Statuses"
            // folder are also saved or walked.
            val skippedHidden = file.name.startsWith(".") && !file.absolutePath.contains(".Statuses", ignoreCase = true)
            // Only files are saved, so a directory named like "x.mp4" is walked.
            val isMediaFile = file.isFile && !skippedHidden
            // The video test runs before the music test, and both require a regular file that is
            // not a skipped hidden entry.
            if (isMediaFile && isVideoName(file.name)) {
                val r = MediaMetadataRetriever()
                val filePath = file.parent
                val folder = filePath?.substring(filePath.lastIndexOf(File.separator) + 1)
                val fullPath = file.absolutePath
                val size = file.length()
                var duration = 0L
                try {
                    r.setDataSource(fullPath)
                    duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
                } catch (_: Exception) {
                }
                val dateModified = file.lastModified()
                var dateCreated = creationTimeOf(file)
                if (dateCreated == 0L) dateCreated = dateModified
                val height = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val width = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                // Built the same way as in loadVideos, except that canceledDone is false here.
                val model = ModelVideo(
                    0,
                    name = file.name,
                    fileLocation = filePath,
                    folderName = folder,
                    fullPath = fullPath,
                    size = size,
                    duration = duration,
                    dateCreated = dateCreated,
                    dateModified = dateModified,
                    height = height,
                    width = width,
                    canceled = false,
                    apiVersion = 0,
                    isCorrupted = false,
                    canceledDone = false,
                )
                mediaSink?.saveVideo(model)
                try {
                    r.release()
                } catch (_: Exception) {
                }
            } else if (isMediaFile && musicExtensions.any { file.name.endsWith(it, ignoreCase = true) }) {
                val r = MediaMetadataRetriever()
                val filePath = file.parent
                val folder = filePath?.substring(filePath.lastIndexOf(File.separator) + 1)
                val fullPath = file.absolutePath
                val size = file.length()
                var duration: String? = null
                var trackArt: Uri? = null
                try {
                    r.setDataSource(fullPath)
                    duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    // Because the album-art lookup is inside the try, a failure here or in
                    // setDataSource leaves trackArt null.
                    trackArt = findAlbumArtUri(context, file)
                } catch (_: Exception) {
                }
                val dateModified = file.lastModified()
                var dateCreated: Long = creationTimeOf(file)
                if (dateCreated == 0L) dateCreated = dateModified

                val model = ModelMusic(
                    0,
                    name = file.name,
                    fileLocation = filePath,
                    folderName = folder,
                    fullPath = fullPath,
                    size = size,
                    duration = duration?.toLong(),
                    dateCreated = dateCreated,
                    dateModified = dateModified,
                    canceled = false,
                    isCorrupted = false,
                    lyricsError = false,
                    apiVersion = 0,
                    albumArt = trackArt.toString(),
                    retries = 0,
                    canceledDone = true,
                )
                // Music records go through save, while videos go through saveVideo.
                mediaSink?.save(model)
                r.release()
            } else {
                val fullPath = file.absolutePath
                // These are substring tests on the whole path, so any entry at any depth under
                // these folders is neither saved nor walked; for example,
                // "/storage/emulated/0/Android/data/pkg/a.txt" returns here.
                if (fullPath.contains("Android/data/", ignoreCase = true)
                    || fullPath.contains("Android/obb/", ignoreCase = true)
                    || fullPath.contains("Android/media/", ignoreCase = true)
                ) {
                    return
                }
                // A hidden entry outside a ".Statuses" path stops here, so its subtree is never
                // scanned.
                if (skippedHidden) return
                if (file.isDirectory) {
                    // Applies the same "/storage/emulated" redirect as loadVideos, passing context
                    // down to every recursive call.
                    if (file.absolutePath == "/storage/emulated") {
                        File("/storage/emulated/0").listFiles()?.forEach { inner ->
                            loadVideosAndMusics(context, inner)
                        }
                    } else {
                        file.listFiles()?.forEach {
                            loadVideosAndMusics(context, it)
                        }
                    }
                }
            }
        }
    }
}
