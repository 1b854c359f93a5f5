/*
 * Image view that can be dragged inside its parent after a long press and, on release, slides to
 * the left or right edge. The long-click listener sets the dragging flag that onTouch checks;
 * before that, only ACTION_DOWN is handled, recording the start point and parent size, and the
 * touch is not consumed, so the click listeners still see it. While dragging, each move shifts the
 * view by the raw pointer delta, clamped to the parent bounds. Release or cancel clears the flag
 * and animates x to 0 or to the right edge, depending on which half the finger ended in.
 */
package cn.renvofen.kyt.ui.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView

open class DraggableImageView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs), View.OnTouchListener {

    init {
        setOnTouchListener(this)
        setOnLongClickListener { onLongPressStart(it) }
        setOnClickListener { onViewClick(it) }
    }

    /**
     * Parent size captured on ACTION_DOWN; used as the clamping bounds for the rest of the
     * gesture.
     */
    private var parentHeight: Int = 0
    private var parentWidth: Int = 0
    /**
     * Stored in raw screen coordinates, so deltas are not distorted by the view moving under the
     * finger.
     */
    private var lastTouchX: Int = 0
    private var lastTouchY: Int = 0
    /**
     * Set by the long press and cleared on up or cancel; decides whether onTouch handles and
     * consumes move events.
     */
    private var dragging: Boolean = false

    private fun onViewClick(v: View) {

    }

    private fun onLongPressStart(v: View): Boolean {
        dragging = true
        // Returning true consumes the long click, so no click is fired for the same gesture.
        return true
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Before a long press, touches are not consumed, so the click and long-click listeners
        // still see them; ACTION_DOWN is still recorded as the start of a later drag.
        if (!dragging && event.actionMasked != MotionEvent.ACTION_DOWN) {
            return false
        }

        val rawX = event.rawX.toInt()
        val rawY = event.rawY.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = rawX
                lastTouchY = rawY
                isPressed = true
                // Asks ancestors not to intercept, so a scrolling parent cannot take over the
                // later drag moves.
                parent.requestDisallowInterceptTouchEvent(true)
                if (parent != null) {
                    parentHeight = (parent as ViewGroup).height
                    parentWidth = (parent as ViewGroup).width
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = rawX - lastTouchX
                val dy = rawY - lastTouchY
                // Only used to skip moves that leave the whole-pixel raw position unchanged, e.g.
                // dx=0, dy=0 gives 0 and nothing moves.
                val distance = Math.sqrt((dx * dx + dy * dy).toDouble()).toInt()
                if (distance != 0) {
                    // With parent width 1080 and view width 200, x is kept within 0..880; y is
                    // limited the same way by the heights.
                    var targetX = x + dx
                    val targetY = y + dy
                    // 检查x方向
                    if (targetX < 0) {
                        targetX = 0f
                    } else if (targetX > parentWidth - width) {
                        targetX = (parentWidth - width).toFloat()
                    }
                    // 检查y方向
                    val finalY: Float
                    if (targetY < 0) {
                        finalY = 0f
                    } else if (targetY + height > parentHeight) {
                        finalY = (parentHeight - height).toFloat()
                    } else {
                        finalY = targetY
                    }
                    x = targetX
                    y = finalY
                    // The anchor is updated only after a move is applied, so the next delta is
                    // measured from here.
                    lastTouchX = rawX
                    lastTouchY = rawY
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                isPressed = false
                // The side is chosen from the finger's raw x against half the parent width; e.g.
                // with width 1080, a release at 600 goes right.
                if (rawX >= parentWidth / 2) {
                    // xBy moves the view by the gap between its current x and the right-edge
                    // position parentWidth - width.
                    animate().setInterpolator(DecelerateInterpolator()).setDuration(500).xBy((parentWidth - width - x)).start()
                } else {
                    val animator = ObjectAnimator.ofFloat(this, "x", x, 0f)
                    animator.interpolator = DecelerateInterpolator()
                    animator.setDuration(500)
                    animator.start()
                }
            }
        }

        // True only while dragging, so the rest of a dragging gesture is consumed here; after up
        // or cancel it returns false.
        return dragging
    }
}
