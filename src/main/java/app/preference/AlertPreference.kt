/*
 * Declares an alert item that hands its message, title and key to MessageDialog.
 */
package app.preference

class AlertPreference(title: String, msg: String, key: String) : MessageDialog(msg, title, key)
