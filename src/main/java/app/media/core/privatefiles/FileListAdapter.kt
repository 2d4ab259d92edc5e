package app.media.core.privatefiles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.privateFolder.PrivateListerActivity
import java.io.File

/**
 * One row per private file. A click moves the file out of the private folder; a long click
 * selects rows and shows the lister's delete button, which deletes the selected files.
 */
class FileListAdapter(private val files: List<File>, private val activity: PrivateListerActivity) :
    RecyclerView.Adapter<FileListAdapter.Row>() {

    /** A screen told of row selection through the lister's delete button. */
    interface ItemSelectionListener

    class Row(view: View) : RecyclerView.ViewHolder(view)

    private val selected = HashSet<File>()

    init {
        activity.deleteLayout.visibility = View.GONE
        activity.deleteLayout.setOnClickListener {
            selected.forEach { it.delete() }
            activity.loadFiles()
        }
    }

    override fun getItemCount() = files.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_text_row, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val file = files[position]
        val row = holder.itemView as TextView
        row.text = file.name
        row.isActivated = file in selected
        row.setOnClickListener { activity.startExport(file, file.name, activity.privateType) }
        row.setOnLongClickListener {
            if (!selected.remove(file)) selected.add(file)
            row.isActivated = file in selected
            activity.deleteLayout.visibility = if (selected.isEmpty()) View.GONE else View.VISIBLE
            true
        }
    }
}
