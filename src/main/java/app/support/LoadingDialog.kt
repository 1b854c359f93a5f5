/*
 * Shows a non-cancelable dialog holding only a ProgressBar, created on the first showDialog call
 * and reused afterwards.
 */
package app.support

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.widget.ProgressBar

class LoadingDialog(val context: Context) {

    private lateinit var dialog: Dialog

    fun dismissDialog() {
        // Throws UninitializedPropertyAccessException if showDialog has never been called.
        dialog.dismiss()
    }

    fun isDialogShowing(): Boolean {
        // Guards the lateinit field so the check is valid before the first show.
        if (::dialog.isInitialized) {
            return dialog.isShowing
        }
        return false
    }

    fun showDialog() {
        if (!::dialog.isInitialized) {
            dialog = Dialog(context)
            dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            dialog.setContentView(ProgressBar(dialog.context))
            dialog.setCancelable(false)

        }
        dialog.show()
    }

}
