/*
 * A confirm-style dialog with a message and OK/Cancel buttons; OK calls onConfirm, which by
 * default sends the change to the listener. The class is open so subclasses can replace onConfirm,
 * and it carries no value of its own.
 */
package app.preference

import android.content.DialogInterface
import android.graphics.Color
import androidx.appcompat.app.AlertDialog
import m.mifan.acase.R

open class MessageDialog(
    msg: String,
    title: String,
    key: String
) : DialogItem(title, key) {

    val message = msg


    open fun onConfirm(dialog: DialogInterface, p1: Int) {
        dispatchChange()
    }

    override fun showDialog(viewDelegate: ViewDelegate) {
        // Nothing opens while loading is set.
        if (loading) {
            return
        }
        val context = viewDelegate.view.context
        val dialogBinder = AlertDialog.Builder(context, R.style.PreferenceDialogStyle)
            .setTitle(this.title)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { p0, p1 ->
                onConfirm(
                    p0,
                    p1
                )
            }
        val dialog = dialogBinder.show()
        // Colors are set after show(), because the dialog creates its buttons at that point.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(Color.BLACK);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(Color.BLACK)
    }

    /**
     * Always empty, because a message item holds no value.
     */
    override fun getCurrentValue(): String {
        return ""
    }


}
