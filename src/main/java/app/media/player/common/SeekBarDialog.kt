package app.media.player.common

import android.app.Activity
import android.app.Dialog
import android.widget.SeekBar
import android.widget.TextView
import com.kanyor.mkplayer.R

/**
 * A dialog with a title and one seek bar from 0 to [max], starting at [progress]. Only later moves
 * of the bar go to [onChange]: the range and first position are set before the listener.
 */
abstract class SeekBarDialog(activity: Activity, title: String, max: Int, progress: Int) : Dialog(activity) {
    protected val seekBar: SeekBar

    init {
        setContentView(R.layout.dialog_seekbar)
        findViewById<TextView>(R.id.tv_title).text = title
        seekBar = findViewById(R.id.seekbar)
        seekBar.max = max
        seekBar.progress = progress
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress)
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    abstract fun onChange(progress: Int)
}
