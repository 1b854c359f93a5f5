/*
 * Feeds a list of DialogItem entries into a RecyclerView. Assigning the list installs one shared
 * listener on every item. That listener refreshes the whole list for reset changes and forwards
 * all other changes to the optional outside listener. Each row's view comes from the ViewBuilder,
 * and TitleDialog rows get the special view.
 */
package app.preference

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class PreferenceAdapter(
    private val viewBuilder: ViewBuilder,
    private val event: DialogItem.OnChangeListener? = null
) : RecyclerView.Adapter<PreferenceAdapter.ViewHolder>() {

    var preferences: List<DialogItem> = emptyList()
        set(list) {
            field = list
            // The setter only runs after construction, so handler is already initialized when it
            // is attached here.
            list.forEach { it.listener = handler }
            notifyDataSetChanged()
        }

    private val handler =
        DialogItem.OnChangeListener { pref, isReset, callback ->
            println("====onPreferenceChange:restore=$isReset")
            if (isReset) {
                notifyDataSetChanged()
            } else {
                event?.onChange(pref, isReset, callback)
            }
        }

    fun findPreference(key: String): DialogItem? =
        preferences.find { it.key == key }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(preferences[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewDelegate = if (viewType == 1) {
            viewBuilder.createSpecialView(parent.context)
        } else {
            viewBuilder.createView(parent.context)
        }
        return ViewHolder(viewDelegate)
    }

    override fun getItemCount(): Int = preferences.size

    /**
     * View type 1 selects createSpecialView in onCreateViewHolder; every other item uses the
     * default type and createView.
     */
    override fun getItemViewType(position: Int): Int =
        when (preferences[position]) {
            is TitleDialog -> 1
            else -> super.getItemViewType(position)
        }

    // The delegate itself is the item view
    class ViewHolder(private val view: ViewDelegate) : RecyclerView.ViewHolder(view as View) {

        fun bind(pref: DialogItem) {
            view.bind(pref)
        }
    }
}
