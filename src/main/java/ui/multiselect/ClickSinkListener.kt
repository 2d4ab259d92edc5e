package ui.multiselect

import android.util.Log
import android.view.View

// Consumes clicks on the multi-select layout so they don't reach the views behind it
object ClickSinkListener : View.OnClickListener {
    /**
     * A click listener makes the view clickable, and that consumes touches, not the log.
     */
    override fun onClick(view: View) {
        Log.d("MY_DEBUG_TAG", "On MultiSelect layout click. Catching this click helps stop propagation of the click to the views behind this layout")
    }
}
