/*
 * An item whose value displays as progress/max. Choosing an index commits the previous state, sets
 * progress to that index and dispatches a change. reset restores the progress from the last commit
 * and dispatches a reset change.
 */
package app.preference

class ProgressPreference(title: String, val max: Int, var progress: Int) : DialogItem(title, "") {

    private var savedProgress = -1

    init {
        value = "$progress/$max"
    }

    override fun commit() {
        super.commit()
        savedProgress = progress
    }

    override fun getCurrentValue(): String =
        "$progress"

    override fun showItemAt(viewDelegate: ViewDelegate, index: Int) {
        if (loading) return
        commit()
        progress = index
        // For example, index 3 with max 10 shows "3/10".
        value = "$progress/$max"
        super.showDialog(viewDelegate)
        dispatchChange()
    }

    override fun reset() {
        super.reset()
        progress = savedProgress
        dispatchChange(true)
    }

}
