/*
 * Shows a list preference as a single-choice list inside a styled dialog with a toolbar.
 * onCreateDialog supplies the dialog, onCreateView inflates its layout, and onViewCreated fills
 * the list from the preference's entries and checks the current value. Tapping a row stores that
 * entry's value, rebinds the preference view, dispatches the change and closes. A copy built with
 * no preference dismisses itself as soon as its view exists.
 */
package app.ui.preference

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.fragment.app.DialogFragment

import app.preference.ListChoiceDialog
import app.preference.ViewDelegate

import m.mifan.ui.widget.SimpleToolbar

class ListPreferenceDialog(
    private val listPreference: ListChoiceDialog?,
    private val preferenceView: ViewDelegate?
) : DialogFragment() {

    /**
     * The system re-creates a shown dialog with this constructor (rotation, process restore); that
     * copy has no preference, so it closes.
     */
    constructor() : this(null, null)

    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
        return android.app.Dialog(requireContext(), cn.renvofen.kyt.R.style.PrefListDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(cn.renvofen.kyt.R.layout.dialog_pref_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no preference, dismiss is called and onViewCreated returns, so the list is never
        // filled.
        val listPreference = listPreference ?: return dismiss()

        val itemCount = listPreference.entries.size
        // Row labels follow the order of entries, so a list position indexes entries directly.
        val entityArray = Array<String?>(itemCount) {
            listPreference.entries[it].name
        }
        val adapter = ArrayAdapter(
            requireContext(),
            cn.renvofen.kyt.R.layout.item_preference_list_item, m.mifan.acase.R.id.viewTextTitle,
            entityArray
        )

        // Toolbar navigation closes the dialog and leaves the stored value unchanged.
        requireView().findViewById<SimpleToolbar>(cn.renvofen.kyt.R.id.viewToolbar).setNavigationOnClickListener { dismiss() }
        requireView().findViewById<SimpleToolbar>(cn.renvofen.kyt.R.id.viewToolbar).setTitle(listPreference.title)

        // only single mode
        val checkedPos = listPreference.indexOfValue(listPreference.selectedValue)
        requireView().findViewById<ListView>(cn.renvofen.kyt.R.id.viewListView).run {
            divider = null
            setAdapter(adapter)
            choiceMode = ListView.CHOICE_MODE_SINGLE
            // Only a non-negative index is checked; otherwise the list opens with no row selected.
            if (checkedPos >= 0) {
                setItemChecked(checkedPos, true)
            }
            // Order on tap: store the value, refresh the preference view, dispatch the change,
            // then close the dialog.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                listPreference.selectedValue = (listPreference.entries[position].value)
                preferenceView?.bind(listPreference)
                listPreference.dispatchChange()
                dismiss()
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
