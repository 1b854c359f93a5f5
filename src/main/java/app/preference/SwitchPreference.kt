/*
 * A toggle item. Each tap commits the current state, flips isChecked and dispatches a change.
 * reset restores the state saved at the last commit, or at construction, and dispatches a reset
 * change.
 */
package app.preference

class SwitchPreference(
    val onValue: String = "0",
    val offValue: String = "1",
    var isChecked: Boolean,
) : DialogItem() {

    private var savedChecked = isChecked

    override fun commit() {
        super.commit()
        savedChecked = isChecked
    }

    override fun getCurrentValue(): String =
        if (isChecked) onValue else offValue

    override fun showDialog(viewDelegate: ViewDelegate) {
        if (loading) return
        commit()
        isChecked = !isChecked
        super.showDialog(viewDelegate)
        dispatchChange()
    }

    override fun reset() {
        super.reset()
        isChecked = savedChecked
        dispatchChange(true)
    }
}
