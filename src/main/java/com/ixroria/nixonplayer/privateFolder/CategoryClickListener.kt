/*
 * Maps a fixed position index to an action started from PrivateFolderActivity. Positions 0 to 2
 * open PrivateListerActivity, each with its own "private_type" extra. Positions 3 to 5 launch the
 * system document picker, filtered by MIME type, under request codes that the activity's
 * onActivityResult matches.
 */
package com.ixroria.nixonplayer.privateFolder

import android.content.Intent
import android.view.View

class CategoryClickListener(private val position: Int, private val activity: PrivateFolderActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Any position outside 0 to 5 throws, so callers must pass only these six values.
        when (position) {
            0 -> {
                val intent = Intent(activity, PrivateListerActivity::class.java)
                intent.putExtra("private_type", 70)
                activity.startActivity(intent)
            }
            1 -> {
                val intent = Intent(activity, PrivateListerActivity::class.java)
                intent.putExtra("private_type", 80)
                activity.startActivity(intent)
            }
            2 -> {
                val intent = Intent(activity, PrivateListerActivity::class.java)
                intent.putExtra("private_type", 90)
                activity.startActivity(intent)
            }
            3 -> {
                // Request codes 54, 56 and 57 are the values onActivityResult checks to choose the
                // image, audio or video folder, so a change here needs the same change there.
                var intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.type = "image/*"
                activity.startActivityForResult(intent, 54)
            }
            4 -> {
                var intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.type = "audio/*"
                activity.startActivityForResult(intent, 56)
            }
            5 -> {
                var intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.type = "video/*"
                activity.startActivityForResult(intent, 57)
            }
            else -> throw NullPointerException()
        }
    }
}
