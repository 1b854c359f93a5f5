/*
 * Adds spacing around list items while leaving group header views with no offset.
 */
package app.album

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.caeuicore.album.widget.GroupItemView

/**
 * 列表项间距装饰，分组标题项不设置间距。
 */
class SpacingDecoration(private val spacing: Int, private val spanCount: Int = 3) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        when (view) {
            is GroupItemView -> {
            }
            else -> {
                // Items get a full gap on the left and bottom and half a gap on the right, so
                // spacing 8 gives left 8, right 4, bottom 8.
                outRect.left = spacing
                outRect.right = spacing / 2
                outRect.bottom = spacing
            }
        }
    }
}
