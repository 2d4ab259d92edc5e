/*
 * Renames a video or music file, then updates its database record and tells the app about the
 * change. A writable root document is renamed directly. Otherwise the code walks each persisted
 * SAF tree grant to find the file, or asks the user to pick a tree when none exist. The outcome
 * goes to the listener on Main, and a success also updates the model and database and schedules a
 * broadcast.
 */
package app.rename

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.room.Room
import app.rename.MediaPathResolver.Tasks.ShowMessageJob
import com.ixroria.nixonplayer.core.database.NixonDatabase
import com.ixroria.nixonplayer.listeners.StatusListener
import com.ixroria.nixonplayer.models.ModelMusic
import com.ixroria.nixonplayer.models.ModelVideo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RenameCoroutine(
    private val activity: Activity,
    private val rootFile: DocumentFile,
    private val newName: String,
    private val item: Any,
    private val listener: StatusListener?
) {

    /**
     * Shows the progress message before any file work, so it appears even when the item type is
     * unsupported.
     */
    suspend operator fun invoke() {
        withContext(Dispatchers.Main) {
            CoroutineScope(Dispatchers.Main).launch(block = ShowMessageJob(activity, "Renaming in progress"))
        }

        // Last document reached while walking the granted SD card trees, and the one renamed there
        var currentDocFile: DocumentFile? = null
        var renamedDocFile: DocumentFile? = null
        var usedDocumentTree = false
        var operationSucceeded: Boolean

        if (rootFile.canWrite()) {
            operationSucceeded = rootFile.renameTo(newName)
        } else {

            // Any item that is not a ModelVideo or ModelMusic returns here, with no listener
            // callback and no database change.
            val javaFile: File = when (item) {
                is ModelVideo -> File(item.fullPath!!)
                is ModelMusic -> File(item.fullPath!!)
                else -> return
            }
            val resolver = activity.contentResolver
            val persistedUris = resolver.persistedUriPermissions

            if (persistedUris.isNotEmpty()) {
                operationSucceeded = false
                // Each grant is walked in turn, so a later tree that matches the file name
                // overwrites the result of an earlier one.
                for (perm in persistedUris) {
                    val treeUri = perm.uri
                    currentDocFile = DocumentFile.fromTreeUri(activity, treeUri)
                    // For example, "/a/Movies/x.mp4" splits into "", "a", "Movies" and "x.mp4". A
                    // segment not found under the current document is logged and skipped, and the
                    // walk stays where it is.
                    val pathSegments = javaFile.path.split(File.separator)

                    for (segment in pathSegments) {
                        val childFile = currentDocFile!!.findFile(segment)
                        if (childFile != null) {
                            // Any segment equal to the file's own name triggers a rename, whatever
                            // its depth in the walk.
                            if (javaFile.name == childFile.name) {
                                operationSucceeded = childFile.renameTo(newName)
                                renamedDocFile = childFile
                            }
                            currentDocFile = childFile
                        } else {
                            Log.d("MY_DEBUG_TAG", "no file found for $segment")
                        }
                    }
                }
                usedDocumentTree = true
            } else {
                // With no persisted grants, this call opens the tree picker and always ends in
                // failure.
                activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 43)
                CoroutineScope(Dispatchers.Main).launch(block = ShowMessageJob(activity, "Please choose your SD Card and click \"Allow Access\""))
                usedDocumentTree = true
                operationSucceeded = false
            }
        }

        // Report the result on the Main thread.
        withContext(Dispatchers.Main) {
            if (operationSucceeded) {
                listener?.onSuccess(activity, "Operation successful")
            } else {
                listener?.onFailure(activity, "Operation failed")
            }
        }

        // A failed rename leaves the model and the database unchanged.
        if (!operationSucceeded) return

        // After a tree walk, the renamed document gives the new name.
        val updatedName = if (usedDocumentTree && renamedDocFile != null) {
            renamedDocFile.name
        } else {
            rootFile.name
        }

        // The item is changed in place, so the caller's reference also sees the new name and path
        // before the row is written.
        when (item) {
            is ModelVideo -> {
                item.name = updatedName
                // For example, fileLocation "/sdcard/Movies" and name "b.mp4" give
                // "/sdcard/Movies/b.mp4".
                item.fullPath = "${item.fileLocation}${File.separator}${item.name}"
                nixonDb.dao().updateVideo(item)
            }
            is ModelMusic -> {
                item.name = updatedName
                item.fullPath = "${item.fileLocation}${File.separator}${item.name}"
                nixonDb.dao().updateMusic(item)
            }
        }

        // Delayed refresh broadcast, posted on the Main thread
        withContext(Dispatchers.Main) {
            // Posts to the Main looper, so the broadcast goes out about one second after this
            // coroutine continues.
            Handler().postDelayed({
                activity.sendBroadcast(Intent("21"))
            }, 1000)
        }
    }

    /**
     * Reuses the shared instance, or builds one and stores it for later callers. It is first
     * touched at the update step, on whatever dispatcher invoke runs on. The destructive migration
     * fallback drops existing tables when the schema version does not match.
     */
    private val nixonDb: NixonDatabase by lazy {
        NixonDatabase.getInstance() ?: Room.databaseBuilder(
            activity.applicationContext,
            NixonDatabase::class.java,
            "NixonDb"
        ).fallbackToDestructiveMigration().build().also {
            NixonDatabase.setInstance(it)
        }
    }
}
