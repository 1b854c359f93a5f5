/*
 * Horizontal row inflated from zoom_rate_view that exposes a seek bar plus add and subtract views.
 * It holds no zoom state of its own: progress reads the seek bar, and callers attach their own
 * listeners and set max and progress, so any link between the buttons and the bar is up to them.
 */
package cn.renvofen.kyt.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import cn.renvofen.kyt.R
import kotlinx.android.synthetic.main.zoom_rate_view.view.*

class ZoomRateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    init {
        LayoutInflater.from(context).inflate(R.layout.zoom_rate_view, this, true)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    val progress: Int
        get() = seekZoomView.progress

    fun setAddViewListener(listener: View.OnClickListener) {
        zoomAddView.setOnClickListener(listener)
    }

    fun setSubtractViewListener(listener: View.OnClickListener) {
        zoomSubtractView.setOnClickListener(listener)
    }

    fun setSeekBarListener(listener: SeekBar.OnSeekBarChangeListener) {
        seekZoomView.setOnSeekBarChangeListener(listener)
    }

    // Set this before setProgress, since the seek bar clamps progress to its current max.
    fun setMaxProgress(max: Int) {
        seekZoomView.max = max
    }

    fun setProgress(progress: Int) {
        seekZoomView.progress = progress
    }
}
