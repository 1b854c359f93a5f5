/*
 * Draws a horizontal bar over a full-width background, with both drawn as rounded rectangles; the
 * filled part is percent of the view's width. Colours, max, progress and corner radius come from
 * styled attributes at construction and can be changed later, and each setter calls invalidate so
 * that draw repaints. The max and progress setters keep percent in step, and drawProgress turns it
 * into the fill width.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

class SimpleHorizontalProgress @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint().apply { isAntiAlias = true }
    private var backgroundColor = Color.WHITE
    private var colorProgress = Color.BLACK
    private var colorDisable = Color.GRAY
    var max = 100
        set(value) {
            field = value
            // Recomputes from the current progress without clamping. For example, progress 80 with
            // a new max of 50 gives 1.6, so the bar is drawn past the right edge. A max of 0 gives
            // an infinite or NaN percent.
            percent = progress.toFloat() / value
            invalidate()
        }
    // Values above max are ignored
    var progress = 0
        set(value) {
            if (value <= max) {
                field = value
                // For example, progress 30 with max 120 gives 0.25, which fills a quarter of the
                // width.
                percent = value.toFloat() / max
                invalidate()
            }
        }
    var percent = 0F
        private set
    private var cornerRadius = 0F

    init {
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.SimpleHorizontalProgress,
            defStyleAttr,
            0
        )
        backgroundColor =
            a.getColor(R.styleable.SimpleHorizontalProgress_android_color, backgroundColor)
        colorProgress =
            a.getColor(R.styleable.SimpleHorizontalProgress_colorProgress, colorProgress)
        colorDisable = a.getColor(R.styleable.SimpleHorizontalProgress_colorDisable, colorDisable)
        // max is read before progress so the progress check runs against the XML max. With max 200
        // and progress 150, reading them the other way round would reject 150 against the default
        // of 100.
        max = a.getInteger(R.styleable.SimpleHorizontalProgress_android_max, max)
        progress = a.getInteger(R.styleable.SimpleHorizontalProgress_android_progress, progress)
        cornerRadius = a.getDimension(R.styleable.SimpleHorizontalProgress_cornerRadius, cornerRadius)
        a.recycle()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawProgress(canvas)
    }

    fun drawProgress(canvas: Canvas) {
        paint.color = backgroundColor
        canvas.drawRoundRect(0F, 0F, width.toFloat(), height.toFloat(), cornerRadius, cornerRadius, paint)
        paint.color = if (isEnabled)
            colorProgress
        else colorDisable
        canvas.drawRoundRect(0F, 0F, width * percent, height.toFloat(), cornerRadius, cornerRadius, paint)
    }

    fun setColor(@ColorInt backgroundColor: Int) {
        this.backgroundColor = backgroundColor
        invalidate()
    }

    fun setColorProgress(@ColorInt colorProgress: Int) {
        this.colorProgress = colorProgress
        invalidate()
    }

    fun setColors(@ColorInt backgroundColor: Int, @ColorInt colorProgress: Int) {
        this.backgroundColor = backgroundColor
        this.colorProgress = colorProgress
        invalidate()
    }

    fun setCornerRadius(radius: Float) {
        this.cornerRadius = radius
        invalidate()
    }

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    fun clearCache() {
        viewCache.clear()
    }

    @Suppress("UNCHECKED_CAST")
    fun <VIEW : View> findCachedViewById(viewId: Int): VIEW? {
        // A missing view returns null before getOrPut stores anything, so misses are looked up
        // again on the next call.
        return viewCache.getOrPut(viewId) {
            findViewById<VIEW>(viewId) ?: return null
        } as VIEW
    }
}
