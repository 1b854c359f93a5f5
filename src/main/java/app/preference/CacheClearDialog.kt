/*
 * Shows a confirm dialog whose OK sets the displayed cache size to "0.0KB", rebinds the item
 * through the base showDialog and sends the change to the listener. The size text lives in
 * cacheSize and is copied into value; getCurrentValue reports cacheSize.
 */
package app.preference

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class CacheClearDialog(
    title: String,
    msg: String,
    key: String,
    entryValue: String
) : DialogItem(title, key) {

    val message = msg

    var cacheSize = entryValue

    override var value: String = entryValue

    /**
     * Clears no cache itself; the listener notice is what reports it. The order is state update,
     * then rebinding the item to the delegate, then dispatch with changed=false, then closing the
     * dialog.
     */
    private fun clearCache(viewDelegate: ViewDelegate, dialog: DialogInterface, p1: Int) {
        cacheSize = "0.0KB"
        value = cacheSize
        super.showDialog(viewDelegate)
        dispatchChange()

        dialog.cancel()

    }

    override fun getCurrentValue(): String {
        return cacheSize
    }

    override fun showDialog(viewDelegate: ViewDelegate) {
        // While loading is set, taps are ignored and no dialog opens.
        if (loading) {
            return
        }
        val context = viewDelegate.view.context
        val dialogBinder = AlertDialog.Builder(context)
            .setTitle(this.title)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { p0, p1 ->
                clearCache(
                    viewDelegate,
                    p0,
                    p1
                )
            }
        dialogBinder.show()
    }

    override fun reset() {
        super.reset()
        cacheSize = "0.0KB"
        dispatchChange(true)
    }
}
