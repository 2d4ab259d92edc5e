/*
 * Shows the private folder screen with a count for each category and moves media files the user
 * picks into the app-specific external folders Pri_Img, Pri_aud and Pri_vid. Clicks go through
 * CategoryClickListener, which starts the document picker, and the picked URI comes back to
 * onActivityResult keyed by request code 54, 56 or 57. On Android 11 and later the content is
 * streamed into the folder and the source document is deleted. On older versions the file is
 * resolved to a path through MediaPathResolver, renamed in place without its extension, copied and
 * deleted, falling back to a persisted tree grant (request code 555) when renaming directly fails.
 * FileCountTask recounts the folders off the main thread on every resume and one second after a
 * pre-Android-11 move.
 */
package com.ixroria.nixonplayer.privateFolder

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile

import app.rename.MediaPathResolver

import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.core.MediaBaseActivity

import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class PrivateFolderActivity : MediaBaseActivity() {

    /**
     * Tree URI from the request-code-555 picker. The pre-Android-11 fallback also overwrites it
     * with each persisted permission it walks, so it holds whichever grant was tried last.
     */
    var grantedTreeUri: Uri? = null

    /**
     * Category rows that open the lister for stored videos, images and audio, through listener
     * positions 0, 1 and 2.
     */
    lateinit var videoLayout: LinearLayout
    lateinit var imageLayout: LinearLayout
    lateinit var audioLayout: LinearLayout

    /**
     * Rows that launch the document picker; the listener positions are image 3, audio 4 and video
     * 5, which is not the field order here.
     */
    lateinit var addVideoLayout: LinearLayout
    lateinit var addImageLayout: LinearLayout
    lateinit var addAudioLayout: LinearLayout

    /**
     * Written only by FileCountTask on the UI thread, with counts taken from Pri_vid, Pri_Img and
     * Pri_aud respectively.
     */
    lateinit var videoCountView: TextView
    lateinit var imageCountView: TextView
    lateinit var audioCountView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // findViewById only finds views once setContentView has inflated the layout, so this call
        // must stay ahead of the lookups below.
        setContentView(R.layout.activity_private_folder)

        addVideoLayout = findViewById(R.id.layoutAddVideo)
        addImageLayout = findViewById(R.id.layoutAddImage)
        addAudioLayout = findViewById(R.id.layoutAddAudio)

        videoLayout = findViewById(R.id.layout_video)
        imageLayout = findViewById(R.id.layout_image)
        audioLayout = findViewById(R.id.layout_audio)

        videoCountView = findViewById(R.id.tv_video_count)
        imageCountView = findViewById(R.id.tv_image_count)
        audioCountView = findViewById(R.id.tv_audio_count)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = "Private Folder"

        // Each listener gets a fixed position; CategoryClickListener maps 0 to 2 to the lister and
        // 3 to 5 to pickers, so these numbers must match its when branches.
        videoLayout.setOnClickListener(CategoryClickListener(0, this))
        imageLayout.setOnClickListener(CategoryClickListener(1, this))
        audioLayout.setOnClickListener(CategoryClickListener(2, this))

        // Positions 3, 4 and 5 issue request codes 54 (image), 56 (audio) and 57 (video), which
        // onActivityResult uses to choose Pri_Img, Pri_aud or Pri_vid.
        addImageLayout.setOnClickListener(CategoryClickListener(3, this))
        addAudioLayout.setOnClickListener(CategoryClickListener(4, this))
        addVideoLayout.setOnClickListener(CategoryClickListener(5, this))
    }

    /**
     * Cancelled results and results without a URI do nothing. Otherwise Android 11 and later take
     * the stream-copy path, while older versions take the rename, copy and delete path, or store a
     * granted tree URI for request code 555.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Local alias for MediaPathResolver, used below for getPath and showMessage.
        val pathHelper = MediaPathResolver
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.data != null) {
                val sourceUri = data.data

                // On Android 11 and later only request codes 54, 56 and 57 are handled, each by
                // streaming through the content resolver. The branch then returns, so request code
                // 555 and the delayed count refresh at the end are never reached here; counts
                // still update because onResume, which refreshes them, runs after
                // onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    sourceUri?.let {
                        // Image pick: read the document, copy it into Pri_Img under its display
                        // name without the extension, then delete the source document.
                        if (requestCode == 54){

                            try {
                                // Opened before anything is written, so if opening throws, the
                                // catch reports it and no destination file is created.
                                val inputStream = contentResolver.openInputStream(it)

                                // Display name from the provider, e.g. "holiday.jpg"; getFileName
                                // falls back to the URI path when the provider gives none.
                                var fileName: String = getFileName(it)

                                // Only a dot after the first character counts as an extension:
                                // "clip.final.mp4" becomes "clip.final", while ".nomedia" (dot at
                                // index 0) is kept whole.
                                val i = fileName.lastIndexOf(".")
                                if (i > 0) {
                                    fileName = fileName.substring(0, i)
                                }


                                Log.d("MY_DEBUG_TAG", "renamed to $fileName")

                                // App-specific external folder; getExternalFilesDir creates it
                                // when missing, and no storage permission is needed to write
                                // there.
                                val destinationDir: File? = getExternalFilesDir("Pri_Img")

                                // Picks a name not yet used, e.g. "holiday (1)" when "holiday"
                                // exists, so earlier private files are not overwritten.
                                val destinationFile = unusedFile(destinationDir, fileName)
                                destinationFile.createNewFile()

                                val outputStream = FileOutputStream(destinationFile)

                                // use closes both streams after the copy, even when it throws; the
                                // output stream is closed first, then the input.
                                inputStream.use { outputStream.use { IOUtils.copy(inputStream, outputStream) } }

                                // The source is deleted only after the copy has returned, so a
                                // failed copy leaves the original in place.
                                // DocumentsContract.deleteDocument accepts this URI because it
                                // came from ACTION_OPEN_DOCUMENT.
                                DocumentsContract.deleteDocument(applicationContext.contentResolver, it)

                                pathHelper.showMessage(this, "moved to private")
                            } catch (e:Throwable){
                                // Catching Throwable turns any failure into a message, including a
                                // failure of deleteDocument after a finished copy, in which case
                                // the file exists in both places.
                                pathHelper.showMessage(this, e.message)
                            }

                        }
                        // Video pick: same steps as the image branch, with Pri_vid as the
                        // destination.
                        if (requestCode == 57){

                            try {
                                val inputStream = contentResolver.openInputStream(it)

                                var fileName: String = getFileName(it)

                                val i = fileName.lastIndexOf(".")
                                if (i > 0) {
                                    fileName = fileName.substring(0, i)
                                }


                                Log.d("MY_DEBUG_TAG", "renamed to $fileName")

                                val destinationDir: File? = getExternalFilesDir("Pri_vid")

                                val destinationFile = unusedFile(destinationDir, fileName)
                                destinationFile.createNewFile()

                                val outputStream = FileOutputStream(destinationFile)

                                inputStream.use { outputStream.use { IOUtils.copy(inputStream, outputStream) } }

                                DocumentsContract.deleteDocument(applicationContext.contentResolver, it)

                                pathHelper.showMessage(this, "moved to private")
                            } catch (e:Throwable){
                                pathHelper.showMessage(this, e.message)
                            }

                        }
                        // Audio pick: same steps again, into Pri_aud.
                        if (requestCode == 56){

                            try {
                                val inputStream = contentResolver.openInputStream(it)

                                var fileName: String = getFileName(it)

                                val i = fileName.lastIndexOf(".")
                                if (i > 0) {
                                    fileName = fileName.substring(0, i)
                                }


                                Log.d("MY_DEBUG_TAG", "renamed to $fileName")

                                val destinationDir: File? = getExternalFilesDir("Pri_aud")

                                val destinationFile = unusedFile(destinationDir, fileName)
                                destinationFile.createNewFile()

                                val outputStream = FileOutputStream(destinationFile)

                                inputStream.use { outputStream.use { IOUtils.copy(inputStream, outputStream) } }

                                DocumentsContract.deleteDocument(applicationContext.contentResolver, it)

                                pathHelper.showMessage(this, "moved to private")
                            } catch (e:Throwable){
                                pathHelper.showMessage(this, e.message)
                            }

                        }
                    }
                    return

                } else if (requestCode == 555) {
                    grantedTreeUri = data.data
                    grantedTreeUri?.let {
                        // Taking read and write as a persistable grant keeps access across
                        // restarts, and the grant then appears in persistedUriPermissions, which
                        // the fallback iterates.
                        val takeFlags = (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        contentResolver.takePersistableUriPermission(
                            it, takeFlags
                        )
                    }
                } else if (requestCode == 56) {
                    Toast.makeText(this, "aud", Toast.LENGTH_SHORT).show()
                    // A URI that MediaPathResolver cannot map to a path ends here with a message,
                    // and the delayed refresh is skipped.
                    val resolvedPath = pathHelper.getPath(this, sourceUri!!) ?: return pathHelper.showMessage(this, "This file can't be moved")
                    // The leading separator is kept: "/storage/emulated/0/Music/song.mp3" gives
                    // "/song". File(parent, "/song") and File(dir, "/song") still resolve to
                    // parent/song and dir/song, because java.io.File joins the child to the
                    // parent.
                    val finalResolvedPath =
                        resolvedPath.substring(resolvedPath.lastIndexOf(File.separator)).substringBeforeLast(".")
                    // The !! relies on this second lookup of the same URI succeeding as the first
                    // one did.
                    val realFilePath = pathHelper.getPath(this, sourceUri)!!
                    val myFile = File(realFilePath)


                    // Index of the last separator; the substring before it is the picked file's
                    // directory.
                    val f = myFile.absolutePath.lastIndexOf(File.separator)
                    val renamedFile = File(myFile.absolutePath.substring(0, f), finalResolvedPath)
                    val documentFile2 = DocumentFile.fromFile(myFile)
                    // renameTo reports failure by returning false rather than throwing, and only
                    // that failure leads into the tree-permission fallback.
                    if (!myFile.renameTo(renamedFile)) {
                        // The fallback runs only when the file is reported as not writable.
                        if (!documentFile2.canWrite()) {
                            val pers = contentResolver.persistedUriPermissions
                            // With stored grants, each one is tried as a root for the walk; with
                            // none, the user is asked to pick a tree.
                            if (pers.size > 0) {
                                for (uriPermission in pers) {
                                    grantedTreeUri = uriPermission.uri
                                    var documentFile = DocumentFile.fromTreeUri(this, grantedTreeUri!!)
                                    val split = myFile.path.split(File.separator).toTypedArray()
                                    // The loop visits every segment of the absolute path, e.g. "",
                                    // "storage", the volume name, "Music", "song.mp3". findFile
                                    // returns null for a segment the current document has no child
                                    // for, leaving documentFile unchanged, so descent happens only
                                    // when a segment names a child.
                                    for (i in split.indices) {
                                        if (documentFile != null) {
                                            val childFile = documentFile.findFile(split[i])
                                            if (childFile != null) {
                                                documentFile = childFile
                                                // The target counts as found when the current
                                                // document's name equals the file's name, and only
                                                // then are rename, copy and delete attempted.
                                                if (myFile.name == documentFile.name) {
                                                    // Renames through the document provider to the same
                                                    // extension-less name the direct rename would have
                                                    // used.
                                                    val canEdit2 = documentFile.renameTo(finalResolvedPath)
                                                    if (canEdit2) {
                                                        val destinationDir: File? = getExternalFilesDir("Pri_aud")

                                                        val destinationFile = unusedFile(destinationDir, finalResolvedPath)

                                                        val fileToMove = documentFile.uri
                                                        // The renamed document is mapped back to a file path
                                                        // so that FileUtils can copy it as a File.
                                                        val path = pathHelper.getPath(this, fileToMove)
                                                        val source = File(path)

                                                        try {
                                                            // copyFile writes to destinationFile, which
                                                            // unusedFile chose so that it did not exist yet.
                                                            FileUtils.copyFile(source, destinationFile)

                                                            // The document is deleted only after a successful
                                                            // copy; when the copy throws, the catch restores the
                                                            // original name instead.
                                                            documentFile.delete()

                                                        } catch (e: Exception) {
                                                            documentFile.renameTo(myFile.name)
                                                            Toast.makeText(
                                                                this,
                                                                e.message,
                                                                Toast.LENGTH_LONG
                                                            ).show()
                                                            e.printStackTrace()
                                                        }
                                                    } else {
                                                        // A refused provider rename reopens the tree picker.
                                                        // Its result arrives as request code 555 and is made
                                                        // persistent, and the user must pick the file again
                                                        // to retry the move.
                                                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                                        startActivityForResult(intent, 555)
                                                        Toast.makeText(
                                                            this,
                                                            "please grant write permissions to your SD CARD",
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // No grant is stored yet, so the tree picker is started and its
                                // result comes back as request code 555.
                                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                startActivityForResult(intent, 555)
                                Toast.makeText(
                                    this,
                                    "Please choose the ROOT of your SD CARD and click allow access",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else {

                        // The direct rename succeeded, so the renamed file is copied and then
                        // deleted.
                        val destinationDir: File? = getExternalFilesDir("Pri_aud")

                        val destinationFile = unusedFile(destinationDir, finalResolvedPath)

                        try {
                            // Copies from renamedFile, the name after the in-place rename;
                            // myFile's path no longer exists at this point.
                            FileUtils.copyFile(renamedFile, destinationFile)

                            // The picked URI is deleted only after the file itself is gone; per
                            // the log, this removes the media store entry that still points at the
                            // file.
                            val isDeleted = renamedFile.delete()
                            if (isDeleted) {
                                val documentFile = DocumentFile.fromSingleUri(this, sourceUri)!!
                                if (documentFile.delete()) {
                                    Log.d("Scanning", "onActivityResult: deleted internal file from mediastore")
                                }
                            }
                        } catch (e: Exception) {
                            // On a failed copy the original name is restored, and the return skips
                            // both the success toast and the delayed refresh.
                            e.printStackTrace()
                            renamedFile.renameTo(myFile)
                            return pathHelper.showMessage(this, e.message)
                        }


                        val toast = Toast.makeText(this, "Moved to private folder", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else if (requestCode == 57) {
                    val resolvedPath = pathHelper.getPath(this, sourceUri!!) ?: return pathHelper.showMessage(this, "This file can't be moved")
                    val finalResolvedPath =
                        resolvedPath.substring(resolvedPath.lastIndexOf(File.separator)).substringBeforeLast(".")
                    val realFilePath = pathHelper.getPath(this, sourceUri)!!
                    val myFile = File(realFilePath)


                    val f = myFile.absolutePath.lastIndexOf(File.separator)
                    val renamedFile = File(myFile.absolutePath.substring(0, f), finalResolvedPath)
                    val documentFile2 = DocumentFile.fromFile(myFile)
                    if (!myFile.renameTo(renamedFile)) {
                        if (!documentFile2.canWrite()) {
                            val pers = contentResolver.persistedUriPermissions
                            if (pers.size > 0) {
                                for (uriPermission in pers) {
                                    grantedTreeUri = uriPermission.uri
                                    var documentFile = DocumentFile.fromTreeUri(this, grantedTreeUri!!)
                                    val split = myFile.path.split(File.separator).toTypedArray()
                                    for (i in split.indices) {
                                        if (documentFile != null) {
                                            val childFile = documentFile.findFile(split[i])
                                            if (childFile != null) {
                                                documentFile = childFile
                                                if (myFile.name == documentFile.name) {
                                                    val canEdit2 = documentFile.renameTo(finalResolvedPath)
                                                    if (canEdit2) {
                                                        // Pri_vid here; apart from the toast at the start of
                                                        // the audio branch, the three pre-Android-11
                                                        // branches differ only in this folder name.
                                                        val destinationDir: File? = getExternalFilesDir("Pri_vid")

                                                        val destinationFile = unusedFile(destinationDir, finalResolvedPath)

                                                        val fileToMove = documentFile.uri
                                                        val path = pathHelper.getPath(this, fileToMove)
                                                        val source = File(path)

                                                        try {
                                                            FileUtils.copyFile(source, destinationFile)

                                                            documentFile.delete()

                                                        } catch (e: Exception) {
                                                            documentFile.renameTo(myFile.name)
                                                            Toast.makeText(
                                                                this,
                                                                e.message,
                                                                Toast.LENGTH_LONG
                                                            ).show()
                                                            e.printStackTrace()
                                                        }
                                                    } else {
                                                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                                        // Tree picker again through request code 555, as in
                                                        // the audio branch.
                                                        startActivityForResult(intent, 555)
                                                        Toast.makeText(
                                                            this,
                                                            "please grant write permissions to your SD CARD",
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                startActivityForResult(intent, 555)
                                Toast.makeText(
                                    this,
                                    "Please choose the ROOT of your SD CARD and click allow access",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else {

                        // Direct rename succeeded: copy into Pri_vid, then delete the renamed file
                        // and the picked URI.
                        val destinationDir: File? = getExternalFilesDir("Pri_vid")

                        val destinationFile = unusedFile(destinationDir, finalResolvedPath)

                        try {
                            FileUtils.copyFile(renamedFile, destinationFile)

                            val isDeleted = renamedFile.delete()
                            if (isDeleted) {
                                val documentFile = DocumentFile.fromSingleUri(this, sourceUri)!!
                                if (documentFile.delete()) {
                                    Log.d("Scanning", "onActivityResult: deleted internal file from mediastore")
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Restores the original name before reporting the error.
                            renamedFile.renameTo(myFile)
                            return pathHelper.showMessage(this, e.message)
                        }


                        val toast = Toast.makeText(this, "Moved to private folder", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else if (requestCode == 54) {
                    val resolvedPath = pathHelper.getPath(this, sourceUri!!) ?: return pathHelper.showMessage(this, "This file can't be moved")
                    val finalResolvedPath =
                        resolvedPath.substring(resolvedPath.lastIndexOf(File.separator)).substringBeforeLast(".")
                    val realFilePath = pathHelper.getPath(this, sourceUri)!!
                    val myFile = File(realFilePath)


                    val f = myFile.absolutePath.lastIndexOf(File.separator)
                    val renamedFile = File(myFile.absolutePath.substring(0, f), finalResolvedPath)
                    val documentFile2 = DocumentFile.fromFile(myFile)
                    if (!myFile.renameTo(renamedFile)) {
                        if (!documentFile2.canWrite()) {
                            val pers = contentResolver.persistedUriPermissions
                            if (pers.size > 0) {
                                for (uriPermission in pers) {
                                    grantedTreeUri = uriPermission.uri
                                    var documentFile = DocumentFile.fromTreeUri(this, grantedTreeUri!!)
                                    val split = myFile.path.split(File.separator).toTypedArray()
                                    for (i in split.indices) {
                                        if (documentFile != null) {
                                            val childFile = documentFile.findFile(split[i])
                                            if (childFile != null) {
                                                documentFile = childFile
                                                if (myFile.name == documentFile.name) {
                                                    val canEdit2 = documentFile.renameTo(finalResolvedPath)
                                                    if (canEdit2) {
                                                        // Pri_Img is the destination for this branch's
                                                        // provider-rename path.
                                                        val destinationDir: File? = getExternalFilesDir("Pri_Img")

                                                        val destinationFile = unusedFile(destinationDir, finalResolvedPath)

                                                        val fileToMove = documentFile.uri
                                                        val path = pathHelper.getPath(this, fileToMove)
                                                        val source = File(path)

                                                        try {
                                                            FileUtils.copyFile(source, destinationFile)

                                                            documentFile.delete()

                                                        } catch (e: Exception) {
                                                            documentFile.renameTo(myFile.name)
                                                            Toast.makeText(
                                                                this,
                                                                e.message,
                                                                Toast.LENGTH_LONG
                                                            ).show()
                                                            e.printStackTrace()
                                                        }
                                                    } else {
                                                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                                        // Tree picker again through request code 555, as in
                                                        // the audio branch.
                                                        startActivityForResult(intent, 555)
                                                        Toast.makeText(
                                                            this,
                                                            "please grant write permissions to your SD CARD",
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                startActivityForResult(intent, 555)
                                Toast.makeText(
                                    this,
                                    "Please choose the ROOT of your SD CARD and click allow access",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else {

                        // Direct rename succeeded: copy into Pri_Img, then delete the renamed file
                        // and the picked URI.
                        val destinationDir: File? = getExternalFilesDir("Pri_Img")

                        val destinationFile = unusedFile(destinationDir, finalResolvedPath)

                        try {
                            FileUtils.copyFile(renamedFile, destinationFile)

                            val isDeleted = renamedFile.delete()
                            if (isDeleted) {
                                val documentFile = DocumentFile.fromSingleUri(this, sourceUri)!!
                                if (documentFile.delete()) {
                                    Log.d("Scanning", "onActivityResult: deleted internal file from mediastore")
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Restores the original name before reporting the error.
                            renamedFile.renameTo(myFile)
                            return pathHelper.showMessage(this, e.message)
                        }

                        val toast = Toast.makeText(this, "Moved to private folder", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }

                // Refresh the counts shortly after the move
                val delayMillis = 1000L
                // Handler() binds to the calling thread's looper, here the main thread, so the
                // refresh runs there after one second. Only pre-Android-11 results that did not
                // return early reach this point, including request code 555.
                Handler().postDelayed({
                    refreshFileCounts()
                }, delayMillis)
            }
        }
    }

    /**
     * Returns the provider's display name for content URIs and otherwise the last segment of the
     * URI path, e.g. a path "/docs/a.mp3" with no display name gives "a.mp3".
     */
    fun getFileName(uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = contentResolver.query(uri, null, null, null, null)
            try {
                // moveToFirst returns false on an empty cursor, leaving result null so that the
                // path fallback below takes over.
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            } finally {
                // Closed in finally so that the cursor is released even when reading the column
                // throws.
                cursor?.close()
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            // A path without '/' is returned whole.
            if (cut != -1) {
                result = result.substring(cut + 1)
            }
        }
        return result
    }


    /**
     * Counts the entries in each folder on a background thread and posts the three labels to the
     * UI thread. folders must be ordered video, image, audio, because the labels read indices 0, 1
     * and 2.
     */
    class FileCountTask(activity: PrivateFolderActivity, private val folders: Array<File?>) : AsyncTask<Void?, Void?, Void?>() {
        /**
         * Held weakly so that a pending task does not keep a finished activity in memory; each
         * get() may return null, and then the update is skipped.
         */
        private val activityRef: WeakReference<PrivateFolderActivity> = WeakReference(activity)

        override fun doInBackground(vararg params: Void?): Void? {
            val fileCounts = ArrayList<Int>()
            for (folder in folders) {
                // listFiles returns null for a missing or unreadable directory, which counts as 0;
                // subdirectories count as entries too.
                val files = folder!!.listFiles()
                fileCounts.add(files?.size ?: 0)
            }

            // Views may only be updated on the main thread
            activityRef.get()?.runOnUiThread {
                // Any exception while setting the labels is swallowed, so the labels keep their
                // previous text.
                try {
                    // Example: 3 entries in Pri_vid shows "3 Videos".
                    activityRef.get()?.videoCountView?.text = fileCounts[0].toString() + " Videos"
                    activityRef.get()?.imageCountView?.text = fileCounts[1].toString() + " Images"
                    activityRef.get()?.audioCountView?.text = fileCounts[2].toString() + " Audios"
                } catch (e: Exception){
                }
            }

            // Nothing is passed to onPostExecute, because the UI update already happened through
            // runOnUiThread.
            return null
        }
    }

    /**
     * The folder order here decides which label each count goes to in FileCountTask.
     */
    fun refreshFileCounts() {
        val folders = arrayOf(
            getExternalFilesDir("Pri_vid"),
            getExternalFilesDir("Pri_Img"),
            getExternalFilesDir("Pri_aud")
        )
        // Each call starts a new task; AsyncTask.execute runs tasks one at a time on a shared
        // serial executor.
        FileCountTask(activity = this, folders = folders).execute()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_private_folder, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_settings){
            startActivity(Intent(this, PrivateFolderSettings::class.java))
        }
        // Returns true for every item, so any selection, the settings item or not, is reported as
        // handled.
        return true
    }

    override fun onResume() {
        super.onResume()
        // When the activity returns from a picker, this runs after onActivityResult, so the counts
        // include a move just made.
        refreshFileCounts()
    }

    companion object {
        /** [name] in [dir], numbered when a file there has that name already. */
        @JvmStatic
        fun unusedFile(dir: File?, name: String): File {
            // Starts with the bare name; n counts up only while the current candidate exists.
            var file = File(dir, name)
            var n = 1
            // Example: with "song" and "song (1)" present, the loop tries "song (1)" and then
            // "song (2)" and returns the latter. Callers pass names without extensions, so nothing
            // follows the number.
            while (file.exists()) file = File(dir, "$name (${n++})")
            return file
        }
    }
}
