/*
 * A horizontal row of icon buttons that tints the selected icon differently from the rest.
 * setIcons adds one PressImageView per drawable resource, uses that resource id as the view id,
 * and selects the first icon. A click asks the listener first, and the tint moves only when the
 * listener returns true. onMeasure passes the parent's specs to every child, and layout splits the
 * width into equal cells, centering each child in its cell.
 */
package cn.renvofen.caeuicore.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.graphics.drawable.DrawableCompat
import m.mifan.ui.widget.PressImageView

class ModeNavigationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ViewGroup(context, attrs, defStyleAttr) {
    /**
     * Holds the view id of the icon now tinted as selected, which is the drawable resource id
     * passed to setIcons.
     */
    var selectedIconId = 0
        private set

    private var navigationListener: OnItemSelectedListener? = null

    /**
     * Index 0 is the normal tint and index 1 the selected tint. Both stay white until setIcons
     * resolves the color resources.
     */
    private val iconColors = intArrayOf(Color.WHITE, Color.WHITE)

    /**
     * Each call adds the new icons after any existing children. icons must not be empty, because
     * icons[0] is read at the end.
     */
    fun setIcons(icons: Array<Int>, @ColorRes color: Int, @ColorRes selectedColor: Int, padding: Int) {
        iconColors[0] = resources.getColor(color)
        iconColors[1] = resources.getColor(selectedColor)
        println("====" + icons.joinToString())
        icons.forEach {
            PressImageView(context).apply {
                // The resource id doubles as the view id, which is the value handleClick and
                // applySelection compare.
                id = it
                setPadding(padding, padding, padding, padding)
                setImageResource(it)
                addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
                setOnClickListener(clickListener)
            }
        }
        applySelection(icons[0])
    }

    private val clickListener = OnClickListener {
        handleClick(it)
    }

    private fun handleClick(it: View) {
        // A null listener gives null rather than true, so without a listener clicks never move the
        // selection.
        if (navigationListener?.onItemSelected(it.id) == true)
            applySelection(it.id)
    }

    private fun layoutChildren(l: Int, t: Int, r: Int, b: Int) {
        val height = b - t
        val width = r - l
        // Integer division leaves any remainder unused at the right edge; for example, width 1000
        // with 3 children gives cells of 333 and 1px left over.
        val cellWidth = width / childCount
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            // Centers the child in cell i; for example, cell 333 with a 100px child at i=1 gives
            // 333 + 116 = 449.
            val cl = i * cellWidth + (cellWidth - childView.measuredWidth) / 2
            val ct = (height - childView.measuredHeight) / 2
            val cr = cl + childView.measuredWidth
            val cb = ct + childView.measuredHeight
            childView.layout(cl, ct, cr, cb)
        }
    }

    private fun applySelection(id: Int) {
        selectedIconId = id
        for (i in 0 until childCount) {
            // The cast relies on every child being an ImageView, which holds for the views
            // setIcons adds.
            val icon = getChildAt(i) as ImageView
            val color = if (id == icon.id) iconColors[1] else iconColors[0]
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other users of the same drawable.
            icon.drawable.mutate()?.let { DrawableCompat.setTint(it, color) }
        }
    }

    /**
     * Selects by position and skips the listener, so the selection changes unconditionally.
     */
    fun selectChildAt(index: Int) {
        val itemView = getChildAt(index)
        applySelection(itemView.id)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = layoutChildren(l, t, r, b)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChildren(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Return true to accept the selection and move the tint; return false to leave it unchanged.
     */
    interface OnItemSelectedListener {
        fun onItemSelected(id: Int): Boolean
    }

    fun setOnNavigationItemSelectedListener(listener: OnItemSelectedListener) {
        navigationListener = listener
    }
}
