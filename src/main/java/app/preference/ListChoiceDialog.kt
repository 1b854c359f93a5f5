/*
 * Holds a list of Entry choices and the selected entry value, and exposes the matching name as
 * value. commit saves the current selection, and reset restores the saved one and notifies the
 * listener with changed=true.
 */
package app.preference

class ListChoiceDialog(
    title: String,
    entries: Array<Entry>,
    entryValue: String
) :
    DialogItem(title, "") {

    val entries: Array<Entry> = entries

    var selectedValue: String = entryValue

    private var committedValue: String = entryValue


    /**
     * Builds entries from plain names and stores each index as the value: ["Off","On"] gives
     * Entry("Off","0") and Entry("On","1"), so entryValue must be an index string.
     */
    constructor(
        title: String,
        entries: Array<String>,
        entryValue: String
    ) : this(title,
        Array(entries.size) {
            Entry(entries[it], "$it")
        },
        entryValue
    )


    /**
     * Linear search where the first match wins; returns -1 when no entry has this value.
     */
    fun indexOfValue(value: String): Int {
        val size = entries.size
        for (i in 0 until size) {
            if (entries.get(i).value == value)
                return i
        }
        return -1
    }

    fun getSelectedIndex(): Int {
        var result: Int = -1
        val size = entries.size
        for (i in 0 until size) {
            if (entries.get(i).value == selectedValue) {
                result = i
                break
            }
        }
        return result

    }

    override fun commit() {
        super.commit()
        committedValue = selectedValue
    }

    override fun getCurrentValue(): String {
        return selectedValue
    }

    /**
     * The getter maps selectedValue to its entry name, or to "" when no entry matches.
     */
    override var value: String = ""
        get() {
            val index = indexOfValue(selectedValue)
            println("kasldjalkdjmalkd  $index ")
            return if (index >= 0) {
                entries[index].name
            } else {
                ""
            }
        }

    override fun showDialog(viewDelegate: ViewDelegate) {
        if (loading) {
            return
        }
        viewDelegate.clear()
    }

    override fun reset() {
        super.reset()
        selectedValue = committedValue
        dispatchChange(true)
    }
}
