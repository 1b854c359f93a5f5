/*
 * Gives a text view press feedback: it is half transparent while touched and opaque again once the
 * touch ends or is cancelled, with the same uncached-miss id lookup.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatTextView

open class PressTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val viewCache = mutableMapOf<Int, View>()

    fun findCachedView(@IdRes id: Int): View? {
        return viewCache.getOrPut(id) { findViewById<View?>(id) ?: return null }
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    init {
        //需要设置点击和触摸事件,不然无效
        setClickable(true)
        // Returning false leaves the touch unconsumed, so the click handling enabled above still
        // runs.
        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {  // 按下
                    alpha = 0.5f
                    false
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {  // 抬起、取消（如手指滑出）
                    alpha = 1f
                    false
                }

                else -> {
                    false
                }
            }
        }
    }
}
