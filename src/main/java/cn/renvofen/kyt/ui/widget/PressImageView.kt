/*
 * Image view that dims to half opacity while pressed and returns to full opacity on release or
 * cancel, without consuming any touch event.
 */
package cn.renvofen.kyt.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

open class PressImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        // A clickable view keeps receiving the gesture after ACTION_DOWN, so the UP or CANCEL that
        // restores alpha arrives.
        isClickable = true
        setOnTouchListener { v, event -> return@setOnTouchListener onPressTouch(v, event) }
    }

    fun onPressTouch(v: View, event: MotionEvent): Boolean {
        when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                v.alpha = 0.5f
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                v.alpha = 1.0f
            }
        }
        return false
    }
}
