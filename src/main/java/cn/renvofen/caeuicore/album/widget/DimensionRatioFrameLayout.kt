package cn.renvofen.caeuicore.album.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import kotlin.math.roundToInt

/**
 * 通过 [dimensionRatio] 来保持可见区域的宽高比, 从而保证内部组件呈现指定的宽高比
 */
open class DimensionRatioFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Width divided by height; subclasses override it. With 1.5 and an exact width of 300, the
     * height becomes 200.
     */
    open val dimensionRatio: Float = 1F

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode: Int = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode: Int = MeasureSpec.getMode(heightMeasureSpec)

        // An exact width wins: if both sides are exact, the given height is ignored and derived
        // from the width.
        if (widthMode == MeasureSpec.EXACTLY) { // behaves as fill_parent or match_parent
            val widthSize: Int = MeasureSpec.getSize(widthMeasureSpec) // 容器宽度约束
            val heightSize: Int = (widthSize / dimensionRatio).roundToInt()

            // Children are measured to the box inside the padding (measureChildren takes it off
            // the exact sizes), so match_parent children fill the ratio area.
            setMeasuredDimension(widthSize, heightSize)

            val childWidthMeasureSpec: Int = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
            val childHeightMeasureSpec: Int = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            measureChildren(childWidthMeasureSpec, childHeightMeasureSpec)

        } else if (heightMode == MeasureSpec.EXACTLY) { // behaves as fill_parent or match_parent
            val heightSize: Int = MeasureSpec.getSize(heightMeasureSpec) // 容器高度约束
            val widthSize: Int = (heightSize * dimensionRatio).roundToInt()

            setMeasuredDimension(widthSize, heightSize)

            val childWidthMeasureSpec: Int = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
            val childHeightMeasureSpec: Int = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            measureChildren(childWidthMeasureSpec, childHeightMeasureSpec)

        } else {
            // If neither side is exact, FrameLayout measures normally and the ratio is not
            // applied.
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
        // Only found views are cached, so an id that is not found is searched again on every call.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Entries are keyed by view id and kept until clearViewCache is called.
     */
    private var viewCache: MutableMap<Int, View> = mutableMapOf<Int, View>()

}
