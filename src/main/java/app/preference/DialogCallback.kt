/*
 * A callback contract with separate hooks for accepting, rejecting and dismissing a dialog.
 */
package app.preference

interface DialogCallback {
    fun onAccept()
    fun onReject()
    fun onDismiss()
}
