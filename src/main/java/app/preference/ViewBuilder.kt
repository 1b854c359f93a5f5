/*
 * Supplies row views to the adapter: createSpecialView for TitleDialog rows and createView for all
 * others.
 */
package app.preference

import android.content.Context

interface ViewBuilder {
    fun createSpecialView(context: Context): ViewDelegate

    fun createView(context: Context): ViewDelegate
}
