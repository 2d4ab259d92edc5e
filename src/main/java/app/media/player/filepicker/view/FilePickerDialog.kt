/*
 * Folder-browsing file picker. Clicks on its ListView either open a folder through show or pass a
 * file to listener and close the dialog. show replaces the folder, entries and adapter together. A
 * ".." row heads the list whenever the folder is not the root, so list positions and entries
 * differ by upOffset.
 */
package app.media.player.filepicker.view

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.media.player.filepicker.model.PickerConfig
import java.io.File

/**
 * Browses folders from the config's rootPath, listing folders and the files of its types; a
 * picked file goes to [listener].
 */
class FilePickerDialog : DialogFragment() {
    var listener: OnFilePickedListener? = null
    /**
     * Must be set before the dialog is created, because it is read with !! there and on every
     * change of folder.
     */
    var config: PickerConfig? = null

    fun interface OnFilePickedListener {
        fun onFilePicked(file: File)
    }

    private lateinit var list: ListView
    private var folder: File? = null
    private var entries: List<File> = emptyList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        list = ListView(requireContext())
        // Below the root, row 0 is "..". For example, in a subfolder holding folders a and b and
        // file c.srt, position 3 maps to entries[2], which is c.srt.
        list.setOnItemClickListener { _, _, position, _ ->
            val picked = if (position == 0 && isBelowRoot()) folder!!.parentFile!! else entries[position - upOffset()]
            if (picked.isDirectory) {
                show(picked)
            } else {
                listener?.onFilePicked(picked)
                dismiss()
            }
        }
        // The fragment's dialog is not attached yet during this first show, so the first title
        // comes from the configured rootPath.
        val dialog = AlertDialog.Builder(requireContext()).setTitle(config!!.rootPath).setView(list).create()
        show(File(config!!.rootPath))
        return dialog
    }

    private fun isBelowRoot() = folder?.absolutePath != File(config!!.rootPath).absolutePath

    private fun upOffset() = if (isBelowRoot()) 1 else 0

    private fun show(dir: File) {
        folder = dir
        val types = config!!.fileTypes
        // Hidden children are skipped. Folders come first, then files whose names end with one of
        // the extensions (ignoring case), and each group is sorted by name.
        val children = dir.listFiles().orEmpty().filter { !it.isHidden }
        entries = children.filter { it.isDirectory }.sortedBy { it.name } +
            children.filter { file -> file.isFile && types.any { file.name.endsWith(it.extension, true) } }.sortedBy { it.name }
        val names = (if (isBelowRoot()) listOf("..") else emptyList()) + entries.map { it.name }
        list.adapter = object : ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, names) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent) as TextView
                val file = entries.getOrNull(position - upOffset())
                val icon = types.firstOrNull { file != null && file.isFile && file.name.endsWith(it.extension, true) }?.icon ?: 0
                row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
                return row
            }
        }
        dialog?.setTitle(dir.absolutePath)
    }
}
