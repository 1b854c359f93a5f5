/*
 * Shows a group header in the album list as black, bold text taken from the group item's title,
 * with padding set once in the constructor. It implements the item callbacks but ignores edit mode
 * and checked state.
 */
package cn.renvofen.caeuicore.album.widget

import android.view.View

import app.album.ItemActions
import app.core.ImageLoader

import cn.renvofen.caeuicore.album.GroupItem

class GroupItemView @JvmOverloads constructor(
    context: android.content.Context, attrs: android.util.AttributeSet? = null, defStyleAttr: Int = 0
) : androidx.appcompat.widget.AppCompatTextView(context, attrs, defStyleAttr), ItemActions<GroupItem> {
    init {
        val dp10: Int = ImageLoader.dp(this, 10)
        val dp5: Int = ImageLoader.dp(this, 5)
        setPadding(dp5, dp10, dp5, dp10)
        setTextColor(android.graphics.Color.BLACK)
        // Fake bold thickens the glyphs through the paint instead of requiring a bold typeface.
        paint.isFakeBoldText = true
    }

    override fun setEditMode(edit: Boolean) {}

    override fun setChecked(checked: Boolean) {}

    override fun bindData(item: GroupItem) {
        text = item.title
    }

    /**
     * 在 [Activity.onDestroy] 时可调用, 做清理工作, 以避免将不必要的 [Activity] 引用维持住
     */
    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * 获取到的 [View] 会被维护到缓存中, 无需每次都执行 [findViewById] , 使用时需注意不要跨 [Activity.onDestroy] 生命周期使用,
     * 以避免将不必要的 [Activity] 引用维持住, 生命周期结束时候需要调用 [clearViewCache] 清理缓存
     */
    fun findCachedView(id: Int): View? {
        // A text view has no children, so findViewById can only return this view itself or null.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    private var viewCache: MutableMap<Int, View> = mutableMapOf<Int, View>()

}
