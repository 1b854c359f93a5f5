/*
 * An image view whose checked state is its selected state, so Checkable callers and selected-state
 * drawables share one flag. It also carries a per-id view lookup cache.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable

import androidx.appcompat.widget.AppCompatImageView

/**
 * Compat ImageView that implements Checkable using state_selected drawable states. This view uses
 * selected as checked state.
 */
class SwitchImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle), Checkable {

    override fun isChecked(): Boolean {
        return isSelected
    }

    override fun setChecked(checked: Boolean) {
        isSelected = checked
    }

    override fun toggle() {
        // Goes through setChecked, so the flip also updates the selected drawable state.
        isChecked = !isChecked
    }

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    fun clearCache() {
        viewCache.clear()
    }

    @Suppress("UNCHECKED_CAST")
    fun <VIEW : View> findCachedViewById(viewId: Int): VIEW? {
        // Misses return null and are not cached.
        return viewCache.getOrPut(viewId) {
            findViewById<VIEW>(viewId) ?: return null
        } as VIEW
    }
}
