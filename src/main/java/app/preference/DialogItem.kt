/*
 * Base item for preference rows: it holds title, key, value and flags, binds itself to a
 * ViewDelegate, and reports changes to an OnChangeListener. Subclasses override showDialog,
 * getCurrentValue, commit and reset, and several of them skip showDialog while loading is true.
 */
package app.preference

open class DialogItem {
    var loading = false

    open var selected = false

    var enabled = true

    open var listener: OnChangeListener? = null

    var key: String = ""

    var note: String = ""

    open var value: String = ""

    open var title: String = ""

    constructor()

    constructor(title: String, key: String = "") {
        this.title = title
        this.key = key
    }

    fun startLoading() {
        loading = true
    }

    fun stopLoading() {
        loading = false
    }

    open fun commit() {
    }

    open fun getCurrentValue(): String {
        return ""
    }

    /**
     * Does nothing when no listener is set. changed defaults to false; the reset overrides in
     * subclasses pass true.
     */
    open fun dispatchChange(changed: Boolean = false, callback: DialogCallback? = null) {
        listener?.onChange(this, changed, callback)
    }

    open fun showDialog(viewDelegate: ViewDelegate) {
        viewDelegate.bind(this)

    }

    open fun showItemAt(viewDelegate: ViewDelegate, position: Int) {

        viewDelegate.bind(this)
    }

    open fun reset() {

    }

    fun interface OnChangeListener {
        fun onChange(item: DialogItem, changed: Boolean, callback: DialogCallback?)
    }
}
