/*
 * Gives a RecyclerView a vertical linear layout whose default child params fill the width and wrap
 * the height, then creates a PreferenceAdapter, attaches it and returns it.
 */
@file:JvmName("PreferenceAdapterKt")

package m.mifan.acase.core.preferences

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.preference.DialogItem
import app.preference.PreferenceAdapter
import app.preference.ViewBuilder

const val DEFAULT_FLAG = 1
fun RecyclerView.setupAdapter(
    viewBuilder: ViewBuilder,
    event: DialogItem.OnChangeListener
): PreferenceAdapter {
    layoutManager = object: LinearLayoutManager(context) {
        override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }
    return PreferenceAdapter(viewBuilder, event).also {
        adapter = it
    }
}
