/*
 * Callbacks for showing a message by string resource id and for reporting that sound was turned on
 * or off.
 */
package camera

interface StatusListener {
    fun onShowMessage(resId: Int)
    fun onSoundToggled(enabled: Boolean)
}
