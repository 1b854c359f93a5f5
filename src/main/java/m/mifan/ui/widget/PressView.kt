/*
 * A plain view that carries only an id lookup cache, with no press feedback.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.IdRes

open class PressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val viewCache = mutableMapOf<Int, View>()

    fun findCachedView(@IdRes id: Int): View? {
        // Finds only this view's own id; a miss yields null and is not cached.
        return viewCache.getOrPut(id) { findViewById<View?>(id) ?: return null }
    }

    fun clearViewCache() {
        viewCache.clear()
    }

}
