/*
 * Sleep-timer choice dialog. Picking 15, 30, 45 or 60 minutes schedules a single broadcast with a
 * fixed action for when that time has passed.
 */
package app.media.player.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.DialogFragment

/** Picks a time after which playback stops. */
class SleepTimerDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val minutes = intArrayOf(15, 30, 45, 60)
        return AlertDialog.Builder(requireContext())
            .setTitle("Sleep timer")
            .setItems(minutes.map { "$it minutes" }.toTypedArray()) { _, which ->
                val context = requireContext().applicationContext
                // Using the application context and a main-looper Handler lets the broadcast still
                // go out after the dialog is gone. Index 1 waits 30 × 60,000 = 1,800,000 ms.
                Handler(Looper.getMainLooper()).postDelayed({
                    context.sendBroadcast(Intent("16"))
                }, minutes[which] * 60_000L)
            }
            .create()
    }
}
