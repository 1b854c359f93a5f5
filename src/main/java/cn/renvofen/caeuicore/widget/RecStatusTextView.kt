/*
 * A text view that draws a blinking dot to the left of its text, with left padding reserved for
 * the dot. A self-reposting runnable flips pulseAlpha between 0 and 1 every blinkInterval
 * milliseconds, and onDraw turns that into full or zero dot alpha. Blinking starts when the view
 * becomes visible and stops when it is hidden. invalidate is overridden so redraws happen only
 * while the window has focus, and regaining focus triggers one redraw.
 */
package cn.renvofen.caeuicore.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.updatePadding
import app.core.ImageLoader
import app.core.Logger
import kotlin.math.roundToInt

class RecStatusTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val circlePaint = Paint()
    private val blinkInterval: Long = 500 // 闪烁间隔，单位毫秒
    /**
     * The setter keeps the paint color in step, so the next draw uses the new color.
     */
    var circleColor = Color.RED
        set(value) {
            field = value
            circlePaint.color = value
        }
    private var maxAlpha = 255f // 圆圈的最大透明度 (100%)

    private var pulseAlpha = 0f // 脉冲的透明度变量
    /**
     * The dot's diameter in pixels, converted from 10dp.
     */
    private val circleSize = ImageLoader.dpToPx(this, 10f)

    /**
     * Posts itself again after each tick and keeps running until stopBlink removes it. If
     * toggleAlpha throws, the exception is logged and no repost happens, so blinking stops.
     */
    private val blinkRunnable = object : Runnable {
        override fun run() {
            try {
                toggleAlpha()
                postDelayed(this, blinkInterval)
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    private var blinking = false

    init {
        // 初始化圆形画笔
        circlePaint.color = circleColor
        circlePaint.isAntiAlias = true
        // 设置文字的左padding为圆圈大小的两倍
        updatePadding(
            left = (circleSize * 2).roundToInt()
        )

        if (visibility == View.VISIBLE)
            startBlink()
        blinking = true
    }

    fun getCurrentColor(): Int {
        return circleColor
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(
        canvas: Canvas
    ) {
        super.onDraw(canvas)
        try {
            // 绘制圆圈
            val left = 0f
            // For example, height 40px with a 10px dot gives top = 15.
            val top = (height - circleSize) / 2 // 让圆圈在垂直方向上居中

            // 使用 RectF 确定圆圈的边界，确保水平方向为正圆
            val rect = RectF(left, top, left + circleSize, top + circleSize)
            // pulseAlpha 1 gives alpha 0, which hides the dot, and pulseAlpha 0 gives alpha 255.
            circlePaint.alpha = (maxAlpha - pulseAlpha * maxAlpha).toInt() // 设置圆圈的透明度
            canvas.drawOval(rect, circlePaint) // 绘制圆形
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    // 开始闪烁
    fun startBlink() {
        blinking = true
        // Removing the pending runnable first keeps at most one queued, so repeated start calls do
        // not make the dot blink faster.
        removeCallbacks(blinkRunnable)
        postDelayed(blinkRunnable, 0)
    }

    // 停止闪烁
    fun stopBlink() {
        blinking = false
        removeCallbacks(blinkRunnable)
    }

    // 切换透明度
    fun toggleAlpha() {
        // The flag alternates on every tick, and pulseAlpha follows it: true hides the dot and
        // false shows it.
        blinking = !blinking
        pulseAlpha = if (blinking) 1f else 0f
        invalidate() // 刷新视图
    }

    // 监听可见性变化，并根据可见性开始或停止闪烁
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        try {
            if (visibility == View.VISIBLE) {
                startBlink()
            } else {
                stopBlink()
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    // 在窗口获得焦点时刷新
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            // 当窗口获得焦点时，刷新视图
            invalidate()
        }
    }

    // 重写invalidate()，仅在窗口有焦点时刷新
    override fun invalidate() {
        // Without window focus the call is dropped; onWindowFocusChanged redraws once focus
        // returns.
        if (hasWindowFocus()) {
            super.invalidate()
        }
    }
}
