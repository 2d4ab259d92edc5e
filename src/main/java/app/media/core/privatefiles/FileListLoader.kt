package app.media.core.privatefiles

import android.os.AsyncTask
import com.ixroria.nixonplayer.privateFolder.PrivateListerActivity
import java.io.File

/** Lists [folder] in the background and shows its files in the lister's recyclerView. */
class FileListLoader(private val folder: File?, private val view: PrivateFileView) :
    AsyncTask<Void, Void, List<File>>() {

    override fun doInBackground(vararg params: Void?): List<File> =
        folder?.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()

    override fun onPostExecute(files: List<File>) {
        val activity = view as PrivateListerActivity
        activity.recyclerView.adapter = FileListAdapter(files, activity)
    }
}
