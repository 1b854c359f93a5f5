/*
 * Keeps an image view at the width-to-height ratio in dimensionRatio whenever one side is measured
 * exactly, deriving the other side from it; otherwise normal ImageView measurement applies. It
 * also carries a findViewById cache that clearViewCache empties.
 */
package cn.renvofen.caeuicore.album.widget

import android.view.View

import kotlin.math.roundToInt

/**
 * 通过 [dimensionRatio] 来保持宽高比
 */
open class DimensionRatioImageView @JvmOverloads constructor(
    context: android.content.Context, attrs: android.util.AttributeSet? = null, defStyleAttr: Int = 0
) : androidx.appcompat.widget.AppCompatImageView(context, attrs, defStyleAttr) {

    open val dimensionRatio: Float = 1F

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode: Int = android.view.View.MeasureSpec.getMode(widthMeasureSpec)
        val heightMode: Int = android.view.View.MeasureSpec.getMode(heightMeasureSpec)

        // An exact width wins over an exact height: with a ratio of 2, width 300 px gives height
        // 150 px, and the height spec is ignored.
        if (widthMode == android.view.View.MeasureSpec.EXACTLY) { // behaves as fill_parent or match_parent
            val widthSize: Int = android.view.View.MeasureSpec.getSize(widthMeasureSpec) // 容器宽度约束
            val heightSize: Int = (widthSize / dimensionRatio).roundToInt()
            setMeasuredDimension(widthSize, heightSize)

        } else if (heightMode == android.view.View.MeasureSpec.EXACTLY) { // behaves as fill_parent or match_parent
            val heightSize: Int = android.view.View.MeasureSpec.getSize(heightMeasureSpec) // 容器高度约束
            val widthSize: Int = (heightSize * dimensionRatio).roundToInt()
            setMeasuredDimension(widthSize, heightSize)

        } else {
            // With neither side exact (wrap_content or unspecified), the ratio is not applied at
            // all.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * 在 [Activity.onDestroy] 时可调用, 做清理工作, 以避免将不必要的 [Activity] 引用维持住
     */
    open fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * 获取到的 [View] 会被维护到缓存中, 无需每次都执行 [findViewById] , 使用时需注意不要跨 [Activity.onDestroy] 生命周期使用,
     * 以避免将不必要的 [Activity] 引用维持住, 生命周期结束时候需要调用 [clearViewCache] 清理缓存
     */
    open fun findCachedView(id: Int): View? {
        // For a view without children, findViewById only matches this view's own id, so the cache
        // can hold at most this view.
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
