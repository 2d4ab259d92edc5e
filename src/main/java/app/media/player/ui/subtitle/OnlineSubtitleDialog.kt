/*
 * Online subtitle search dialog. It shows a status line above a result list and runs the search on
 * the IO dispatcher, then reports back to the views on the main dispatcher. A picked name is
 * downloaded into the video's folder and loaded through SubtitlePickListener, the same way a
 * picked file is.
 */
package app.media.player.ui.subtitle

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.media.player.ui.SubtitlePickListener
import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.models.ModelVideo
import com.ixroria.nixonplayer.tabVideo.VideoPlayerActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Searches the subtitle server for the current video's name and lists what it finds; a pick is
 * downloaded beside the video and loaded into it as a picked subtitle file is.
 */
class OnlineSubtitleDialog(private val video: ModelVideo?) : DialogFragment() {
    private lateinit var status: TextView
    private lateinit var results: ListView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        status = TextView(context).apply { setPadding(48, 24, 48, 24) }
        results = ListView(context)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(results)
        }
        // Only the last extension is stripped: "Holiday.Trip.mkv" searches for "Holiday.Trip", and
        // a name with no dot is used whole.
        val name = video?.name?.substringBeforeLast('.')
        if (name == null) {
            status.text = getString(R.string.subtitle_no_video)
        } else {
            status.text = getString(R.string.subtitle_searching)
            search(name)
        }
        return AlertDialog.Builder(context).setTitle(R.string.online_subtitles).setView(content).create()
    }

    /**
     * A server stored under key_subtitle_server takes precedence; when no value is stored, the
     * subtitle_server string is used.
     */
    private fun server(): String {
        val context = requireContext()
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.key_subtitle_server), null)
            ?: context.getString(R.string.subtitle_server)
    }

    /**
     * The value is URL-encoded as UTF-8, so "My Film" is sent as q=My+Film. The server string is
     * joined exactly as stored.
     */
    private fun request(endpoint: String, parameter: String, value: String): HttpURLConnection =
        URL("${server()}/$endpoint?$parameter=${URLEncoder.encode(value, "UTF-8")}").openConnection() as HttpURLConnection

    private fun search(name: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception yields null, which shows the unreachable message rather than "nothing
            // found". Each non-blank line of the response is one result name.
            val found = try {
                request("search", "q", name).inputStream.bufferedReader().readLines().filter { it.isNotBlank() }
            } catch (_: Exception) {
                null
            }
            withContext(Dispatchers.Main) {
                when {
                    found == null -> status.text = getString(R.string.subtitle_server_unreachable)
                    found.isEmpty() -> status.text = getString(R.string.subtitle_nothing_found, name)
                    else -> {
                        status.text = getString(R.string.subtitle_pick)
                        results.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, found)
                        // The click handler captures this result list, so a position always
                        // indexes the names on screen.
                        results.setOnItemClickListener { _, _, position, _ -> download(found[position]) }
                    }
                }
            }
        }
    }

    private fun download(fileName: String) {
        val activity = requireActivity() as VideoPlayerActivity
        // download can only be reached from search results, and search runs only when the video
        // has a name, so video is non-null here. The file keeps the name the server gave.
        val target = File(video!!.fileLocation, fileName)
        CoroutineScope(Dispatchers.IO).launch {
            val saved = try {
                // use closes both streams even when the copy throws.
                request("download", "name", fileName).inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
                true
            } catch (_: Exception) {
                false
            }
            withContext(Dispatchers.Main) {
                if (saved) {
                    // Hands loading to the screen's service the same way a locally picked file is
                    // handled.
                    SubtitlePickListener(activity).onFilePicked(target)
                    dismiss()
                } else {
                    status.text = getString(R.string.subtitle_server_unreachable)
                }
            }
        }
    }
}
