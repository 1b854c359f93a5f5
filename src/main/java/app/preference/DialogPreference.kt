/*
 * Shows a dialog with a fixed message. Pressing OK dispatches a change and rebinds the item to its
 * delegate view, while Cancel only closes the dialog.
 */
package app.preference

import android.graphics.Color
import androidx.appcompat.app.AlertDialog
import m.mifan.acase.R

open class DialogPreference(
    val message: String,
    var content: String = "",
    title: String,
    key: String
) : DialogItem(title, key) {

    /**
     * Reads always return content, so the backing field is never read.
     */
    override var value: String = ""
        get() = content

    override fun getCurrentValue(): String =
        ""

    override fun showDialog(viewDelegate: ViewDelegate) {
        // Does nothing while loading is set.
        if (loading) return
        val pref = this
        val dialog = AlertDialog.Builder(viewDelegate.view.context, R.style.PreferenceDialogStyle)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                pref.dispatchChange()
                viewDelegate.bind(pref)
            }.show()
        // The button colors are set after show(), because the buttons exist only once the dialog
        // has been created.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
    }

}
