package app.rename

import android.content.Context
import android.content.SharedPreferences

/** The shared "Files_Records" preferences, the repeat mode stored there, and short messages. */
object PlaylistDialogHelper {
    var preferences: SharedPreferences? = null

    private fun preferences(context: Context): SharedPreferences =
        preferences ?: context.getSharedPreferences("Files_Records", Context.MODE_PRIVATE).also { preferences = it }

    fun showMessage(context: Context, text: String) = MediaPathResolver.showMessage(context, text)

    fun showMessage(context: Context, text: Int) = MediaPathResolver.showMessage(context, context.getString(text))

    /** 1 next and wrap, 2 the same again, 3 random, 4 next and stop after the last. */
    fun getRepeatMode(context: Context): Int = preferences(context).getInt("repeatmode", 1)

    fun setRepeatMode(context: Context, mode: Int) {
        preferences(context).edit().putInt("repeatmode", mode).apply()
    }
}
