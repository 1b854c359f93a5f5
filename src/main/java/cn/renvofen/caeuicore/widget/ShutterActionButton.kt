/*
 * Draws a round shutter button made of a filled inner shape and an outer ring, with colors chosen
 * by capture mode. While working and not in progress style, the fill becomes a rounded rectangle.
 * In progress style the ring becomes a track, and an arc sweeps clockwise from the top in
 * proportion to progress/max. A touch-down that comes within debounceMillis of the previous
 * touch-up is rejected. setCapture also clears the working state, and the state setters trigger a
 * redraw.
 */
package cn.renvofen.caeuicore.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import cn.renvofen.caeuicore.R
import m.mifan.ui.widget.PressView

class ShutterActionButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    PressView(context, attrs, defStyleAttr) {
    /**
     * These are pixel defaults from dp; init replaces them with any values set in the XML
     * attributes.
     */
    private var solidPadding = dpToPx(8)
    private var solidActivePadding = dpToPx(12)
    private var cornerRadius = dpToPx(5)
    private var strokeWidth = dpToPx(3)
    private var strokeColor = Color.WHITE
    private var solidColor = Color.RED
    private var workingColor = Color.RED
    private var captureStrokeWidth = dpToPx(2)
    private var captureStrokeColor = Color.WHITE
    private var captureSolidColor = Color.WHITE
    private var captureWorkingColor = Color.WHITE
    private fun dpToPx(dp: Int): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics)
    }

    init {
        // The capture stroke width and color copy the normal values. workingColor and
        // captureWorkingColor are not read from attributes and keep their defaults.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShutterActionButton, defStyleAttr, 0)
        strokeWidth = typedArray.getDimension(R.styleable.ShutterActionButton_strokeWidth, strokeWidth)
        captureStrokeWidth = strokeWidth
        strokeColor = typedArray.getColor(R.styleable.ShutterActionButton_strokeColor, strokeColor)
        captureStrokeColor = strokeColor
        solidColor = typedArray.getColor(R.styleable.ShutterActionButton_solidColor, solidColor)
        captureSolidColor = typedArray.getColor(R.styleable.ShutterActionButton_solidColorCapture, captureSolidColor)
        solidPadding = typedArray.getDimension(R.styleable.ShutterActionButton_solidPadding, solidPadding)
        solidActivePadding = typedArray.getDimension(R.styleable.ShutterActionButton_solidActivePadding, solidActivePadding)
        // 回收TypedArray
        typedArray.recycle()
    }

    private var capturing = false
    private var working = false

    fun isCapture(): Boolean {
        return capturing
    }

    fun isWorking(): Boolean {
        return working
    }

    private var lastTouchTime: Long = 0
    private val debounceMillis: Int = 500
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 按下距上次抬起不超过 500 毫秒，不触发
                if (System.currentTimeMillis() - lastTouchTime <= debounceMillis) {
                    return false
                }
            }

            MotionEvent.ACTION_UP -> {
                lastTouchTime = System.currentTimeMillis()
            }
        }
        return super.dispatchTouchEvent(event)
    }

    private val rect = RectF()
    private val paint = Paint().apply {
        isAntiAlias = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Clearing the rectangle makes onDraw recompute the working rectangle for the new size.
        rect.setEmpty()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half the width serves as both center x and center y, so the drawing is centered only in
        // a square view.
        val w = width / 2f
        var workingSolidColor: Int
        if (capturing) {
            paint.color = captureSolidColor
            workingSolidColor = captureWorkingColor
        } else {
            paint.color = solidColor
            workingSolidColor = workingColor
        }
        paint.style = Paint.Style.FILL
        if (working && !progressStyle) {
            paint.color = workingSolidColor
            // Computed on the first working draw after a size change and reused after that. The
            // inset is padding plus 1.5 stroke widths, e.g. 8dp + 4.5dp = 12.5dp per side.
            if (rect.isEmpty)
                rect.set(
                    solidPadding + strokeWidth * 1.5f, solidPadding + strokeWidth * 1.5f,
                    width - solidPadding - strokeWidth * 1.5f, height - solidPadding - strokeWidth * 1.5f
                )
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        } else {
            // For example, a 72px view with 8px padding draws a circle of radius 36 - 8 = 28.
            canvas.drawCircle(w, w, w - solidPadding, paint)
        }
        paint.style = Paint.Style.STROKE
        // This local shadows View.width, so the real view width is read as this.width below.
        var width = 0f
        if (capturing) {
            paint.color = captureStrokeColor
            paint.strokeWidth = captureStrokeWidth
            width = captureStrokeWidth
        } else {
            paint.color = strokeColor
            paint.strokeWidth = strokeWidth
            width = strokeWidth
        }
        // The ring radius is half the width minus the stroke width; for example, 36 - 3 = 33, and
        // the stroke spans 31.5 to 34.5 around that radius.
        width = w - width
        if (progressStyle)
            paint.color = progressTrackColor
        canvas.drawCircle(w, w, width, paint)
        if (progressStyle) {
            paint.color = progressColor
            // The inset equals the stroke width, so the arc's oval matches the ring; for example,
            // 36 - 33 = 3 gives an oval from 3 to 69, which is radius 33.
            width = this.width / 2f - width
            // -90 degrees starts the arc at the top, and a positive sweep runs clockwise.
            canvas.drawArc(width, width, this.width - width, this.width - width, -90f, sweepAngle, false, paint)
        }
    }

    fun setCapture(isCapture: Boolean) {
        this.capturing = isCapture
        // Switching mode always clears the working state as well.
        setWorking(false)
        invalidate()
    }

    fun setWorking(isWorking: Boolean) {
        this.working = isWorking
        invalidate()
    }

    var max = 0
    var progress = 0
        set(value) {
            field = value
            // For example, max 100 and progress 25 give a 90-degree sweep. postInvalidate allows
            // the value to be set off the UI thread.
            sweepAngle = value * 1f / max * 360
            postInvalidate()
        }
    private var sweepAngle = 0f
    /**
     * When true, onDraw skips the working rectangle and turns the ring into a progress track with
     * an arc drawn over it.
     */
    var progressStyle = false

    // 圆环进度条颜色
    private var progressColor = Color.WHITE

    // 圆环进度条底色
    private var progressTrackColor = Color.parseColor("#50ffffff")
}
