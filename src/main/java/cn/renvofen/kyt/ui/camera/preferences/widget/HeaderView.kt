/*
 * Draws a header row of the preference list as one text view that shows the bound item's title.
 * Text size and padding come from theme attributes read once at construction, while the gray
 * background and black text are fixed colors.
 */
package cn.renvofen.kyt.ui.camera.preferences.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.preference.DialogItem
import app.preference.ViewDelegate
import cn.renvofen.kyt.R

@SuppressLint("ResourceType")
class HeaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), ViewDelegate {

    override val view: View = this

    init {
        // The indexes read below are positions in this array: 1 gives the text size, 2 the
        // vertical padding and 3 the horizontal padding; index 0 is never read.
        val array = context.theme.obtainStyledAttributes(
            intArrayOf(
                R.attr.prefHeaderTextColor,
                R.attr.prefHeaderTextSize,
                R.attr.prefItemTBPadding,
                R.attr.prefItemLRPadding
            )
        )
        setBackgroundColor(array.resources.getColor(R.color.bg_gray_color))
        setTextColor(array.resources.getColor(android.R.color.black))
        // The size is in raw pixels, with 14px used when the attribute is absent.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, array.getDimension(1, 14.0f))
        val tb = array.getDimensionPixelSize(2, 0)
        val lr = array.getDimensionPixelSize(3, 0)
        setPadding(lr, tb, lr, tb)
    }

    /**
     * A header keeps no state of its own, so there is nothing to reset.
     */
    override fun clear() {
    }

    override fun bind(preference: DialogItem) {
        text = preference.title
    }
}
