/*
 * A checkable row that inflates its layout into itself and keeps no checked state of its own.
 * isChecked, setChecked and toggle all read or write the SwitchImageView with id viewIconCheckbox,
 * so the state lives only in that child.
 */
package cn.renvofen.kyt.ui.camera.preferences.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Checkable
import androidx.constraintlayout.widget.ConstraintLayout
import cn.renvofen.kyt.R
import m.mifan.ui.widget.SwitchImageView

class ListItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), Checkable {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_preference_lis_item, this, true)
    }

    override fun isChecked(): Boolean {
        return findViewById<SwitchImageView>(R.id.viewIconCheckbox).isChecked
    }

    override fun setChecked(checked: Boolean) {
        findViewById<SwitchImageView>(R.id.viewIconCheckbox).isChecked = checked
    }

    override fun toggle() {
        // Reads and writes through the same child, so a checked box becomes unchecked and the
        // reverse.
        isChecked = !isChecked
    }
}
