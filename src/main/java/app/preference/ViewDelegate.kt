/*
 * A row-view contract that binds an item, exposes its Android View and supports clearing.
 */
package app.preference

import android.view.View

interface ViewDelegate {
    fun bind(pref: DialogItem)

    val view: View

    fun clear()
}
