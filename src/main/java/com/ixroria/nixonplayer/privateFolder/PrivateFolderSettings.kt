/*
 * Shows the preferences from R.xml.preferences in a PreferenceFragmentCompat that fills the
 * content area.
 */
package com.ixroria.nixonplayer.privateFolder

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.kanyor.mkplayer.R
import com.ixroria.nixonplayer.core.MediaBaseActivity

/** The player settings that VideoPlayerActivity reads. */
class PrivateFolderSettings : MediaBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation. After a recreation the fragment manager restores the
        // fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
