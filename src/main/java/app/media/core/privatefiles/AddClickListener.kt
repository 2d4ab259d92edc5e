package app.media.core.privatefiles

import android.content.Intent
import android.view.View
import com.ixroria.nixonplayer.privateFolder.PrivateListerActivity

/** The lister's add button: picks a document of the lister's type, answered as request 11, 12 or 13. */
class AddClickListener(private val activity: PrivateListerActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val (type, request) = when (activity.privateType) {
            70 -> "video/*" to 11
            80 -> "image/*" to 12
            90 -> "audio/*" to 13
            else -> return
        }
        activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType(type), request)
    }
}
