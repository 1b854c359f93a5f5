/*
 * A bare view acts as the ViewDelegate for one DialogItem: bind stores the item, and
 * showChoiceDialog opens a single-choice dialog. A pick in that dialog writes the chosen entry's
 * value back, rebinds, dispatches the change and closes the dialog.
 */
package m.mifan.acase.core.preferences

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.preference.DialogItem
import app.preference.ListChoiceDialog
import app.preference.ViewDelegate

class DefaultPreferenceView(context: Context?) : View(context), ViewDelegate {
    private val viewCache = mutableMapOf<Int, View>()
    private lateinit var preference: DialogItem
    override val view: View
        get() = this

    override fun bind(preference: DialogItem) {
        this.preference = preference
    }

    override fun clear() {
        TODO("Not yet implemented")
    }

    /**
     * bind must already have been called with a ListChoiceDialog; otherwise the lateinit read or
     * the cast throws.
     */
    fun showChoiceDialog(items: Array<String>, selectedIndex: Int) {
        val listPreference = preference as ListChoiceDialog
        AlertDialog.Builder(context)
            .setTitle(preference.title)
            .setNegativeButton(android.R.string.cancel, null)
            .setSingleChoiceItems(items, selectedIndex) {
                    di, i ->
                onChoiceSelected(listPreference, this, di, i)
            }
            .show()
    }
    private fun onChoiceSelected(
        listPreference: ListChoiceDialog,
        view: DefaultPreferenceView,
        di: DialogInterface,
        i: Int
    ) {
        // Index i from the dialog picks entries[i], so items must be given in the same order as
        // entries.
        listPreference.selectedValue = listPreference.entries[i].value
        view.bind(listPreference)
        listPreference.dispatchChange()
        di.cancel()
    }

    fun clearViewCache() {
        viewCache.clear()
    }
    /**
     * Only non-null results are cached, so an id that is not found is searched again on every
     * call.
     */
    fun findCachedView(id: Int) = viewCache[id]
        ?: findViewById<View>(id)?.also {
            viewCache[id] = it
        }
}
