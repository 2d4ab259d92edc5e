package ui.multiselect

import android.util.Log
import android.view.View

/*
- Only logs the click; setting it on a layout stops clicks from propagating to views layered behind it
 */

object PropagationStopListener : View.OnClickListener {
    /**
     * Attaching any click listener makes the layout clickable, and that is what blocks the click.
     */
    override fun onClick(view: View) {
        Log.d(
            "MY_DEBUG_TAG",
            "On MultiSelect layout click. Catching this click helps stop propagation of the click to the views behind this layout"
        )
    }
}
