/*
 * Draws one preference row. bind stores the item and updateViews sets the title, the summary and
 * the trailing icon that fits the item's type. A click on the row calls the item's showDialog with
 * this view. clear opens a single-choice dialog for list items, and picking an entry stores its
 * value, dispatches the change and redraws the row. bind must come first, since preference is
 * lateinit.
 */
package cn.renvofen.kyt.ui.camera.preferences.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import app.preference.DialogItem
import app.preference.ListChoiceDialog
import app.preference.NoticePreference
import app.preference.SwitchPreference
import app.preference.ViewDelegate
import app.preference.WifiCredentialDialog
import cn.renvofen.kyt.R
import m.mifan.ui.widget.SwitchImageView

@SuppressLint("ResourceType")
class NormalPreferenceView(context: Context) : ConstraintLayout(context), ViewDelegate {
    override val view: View = this
    private lateinit var preference: DialogItem

    init {
        LayoutInflater.from(context).inflate(R.layout.view_normal_preference_view, this, true)
        val array = context.theme.obtainStyledAttributes(
            intArrayOf(
                R.attr.selectableItemBackground,
                R.attr.prefItemLRPadding,
                R.attr.prefItemTBPadding,
                R.attr.prefItemBackgroundColor
            )
        )
        val selectableFg = array.getDrawable(0)
        val defaultBg = array.getDrawable(3)
        setBackgroundColor(resources.getColor(android.R.color.white))
        // Index 1 is the horizontal padding and index 2 the vertical one, the reverse of
        // HeaderView's order.
        val lr = array.getDimensionPixelSize(1, 0)
        val tb = array.getDimensionPixelSize(2, 0)
        setPadding(lr, tb, lr, tb)
        setOnClickListener { onItemClicked(it) }
    }

    private fun onItemClicked(view: View) {
        preference.showDialog(this)
    }

    @SuppressLint("WrongConstant")
    private fun onDialogItemClicked(dialogInterface: DialogInterface, i: Int) {
        // Reached only from the dialog built in clear, which exists only for ListChoiceDialog
        // items. i is a position in that same entries list; for entries A, B, C, a tap on the
        // second row gives i = 1 and stores B's value.
        val listPreference = preference as ListChoiceDialog
        listPreference.selectedValue = listPreference.entries[i].value
        // The value is set first, so the dispatched change carries the new value; the redraw then
        // shows it as the summary before the dialog closes.
        preference.dispatchChange()
        updateViews()
        dialogInterface.cancel()
    }

    fun updateViews() {
        findViewById<TextView>(R.id.viewTextTitle).text = preference.title
        // The arrow icon shows only for list items and the switch only for switch items; other
        // types show neither.
        findViewById<ImageView>(R.id.viewIconMore).visibility =
            if (preference is ListChoiceDialog) View.VISIBLE else View.GONE
        findViewById<SwitchImageView>(R.id.viewIconSwitch).visibility =
            if (preference is SwitchPreference) View.VISIBLE else View.GONE
        if (preference is SwitchPreference) {
            // A switch row shows its state through the icon, so its summary is blanked.
            findViewById<TextView>(R.id.viewTextSummary).text = ""
            findViewById<SwitchImageView>(R.id.viewIconSwitch).isChecked =
                (preference as SwitchPreference).isChecked
            println("dkhfjsdkfnsklf changui ${(preference as SwitchPreference).isChecked}")
        } else {
            when {
                // Wi-Fi credential rows also get a blank summary; every other type shows its
                // value.
                preference is WifiCredentialDialog -> findViewById<TextView>(R.id.viewTextSummary).text =
                    ""
                else -> findViewById<TextView>(R.id.viewTextSummary).text =
                    preference.value
            }
        }
    }

    @SuppressLint("WrongConstant")
    override fun clear() {
        if (preference is ListChoiceDialog) {
            AlertDialog.Builder(getContext()).setTitle(preference.title)
                .setSingleChoiceItems(
                    (preference as ListChoiceDialog).entries.map { it.name }.toTypedArray(),
                    (preference as ListChoiceDialog).getSelectedIndex()
                ) { dialog, which ->
                    onDialogItemClicked(dialog, which)
                }
                .show()
        } else if (preference is NoticePreference) {

        }
    }

    /**
     * Rows are reused, so every rebind replaces the item and redraws each field that updateViews
     * sets.
     */
    override fun bind(preference: DialogItem) {
        this.preference = preference
        updateViews()
    }
}
