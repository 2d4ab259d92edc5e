/*
 * Brightness dialog built on SeekBarDialog. It opens at the window's brightness as a percentage,
 * or at 50 when the value is negative. Each move sets the window brightness and stores it while
 * key_save_brighness is on, which is the default.
 */
package app.media.player

import android.app.Activity
import androidx.preference.PreferenceManager
import app.media.player.common.SeekBarDialog
import com.kanyor.mkplayer.R

/** Sets the window's brightness; stores it for the next start while key_save_brighness is on. */
class BrightnessDialog(private val activity: Activity) : SeekBarDialog(
    activity, "Brightness", 100,
    activity.window.attributes.screenBrightness.let { if (it < 0) 50 else (it * 100).toInt() }
) {

    override fun onChange(progress: Int) {
        // A progress of 0 becomes 0.01 so the window is never set to zero; for example, 70 gives
        // 0.7.
        val brightness = maxOf(progress, 1) / 100f
        val attributes = activity.window.attributes
        attributes.screenBrightness = brightness
        // Changed attributes only take effect when they are assigned back to the window.
        activity.window.attributes = attributes
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        if (preferences.getBoolean(activity.getString(R.string.key_save_brighness), true)) {
            preferences.edit().putFloat(activity.getString(R.string.key_saved_brighness), brightness).apply()
        }
    }
}
