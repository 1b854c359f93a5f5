/*
 * A ViewPager whose swiping can be switched off through isUserInputEnabled, plus a per-id view
 * lookup cache.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

class ViewPagerX(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    /**
     * 是否允许用户滑动切换页面
     */
    var isUserInputEnabled = true

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false when input is disabled keeps the pager from taking a drag away from its
        // children.
        return if (!isUserInputEnabled) false else super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Leaves the touch unconsumed when input is disabled, so no drag scrolls the pager.
        return if (!isUserInputEnabled) false else super.onTouchEvent(ev)
    }

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    fun clearCache() {
        viewCache.clear()
    }

    @Suppress("UNCHECKED_CAST")
    fun <VIEW : View> findCachedViewById(viewId: Int): VIEW? {
        return viewCache.getOrPut(viewId) {
            findViewById<VIEW>(viewId) ?: return null
        } as VIEW
    }
}
