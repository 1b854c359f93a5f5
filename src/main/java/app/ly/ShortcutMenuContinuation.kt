/*
 * Builds one shortcut entry for each status code of lyCase, in the same order. Names and options
 * come from the menu map, and current values come from the device's parameter map.
 */
package app.ly

import android.content.Context
import app.shortcut.ShortcutMenuItem
import kotlin.coroutines.Continuation

private suspend fun Continuation<Array<ShortcutMenuItem?>>.shortcutMenuContinuation(
    lyCase: LyCase,
    menuMap: Map<String, MenuItem2>,
    context: Context
): Array<ShortcutMenuItem?> {
    // Fetched once before the loop; a code absent from this map gets an empty value.
    val valuesMap = lyCase.protocol.getParameterValuesSync().data as Map<String, String>
    
    return Array(lyCase.statusCodes.size) { i ->
        val statusCode = lyCase.statusCodes[i].toString()
        val menuItem = menuMap[statusCode]

        if (menuItem != null) {
            ShortcutMenuItem(
                statusCode,
                PrefStringResolver.resolvePrefString(context, menuItem.name),
                Array(menuItem.options.size) { menuItem.options[it].index },
                valuesMap[statusCode] ?: ""
            )
        } else if (statusCode == "8319") {
            // brightness has no menu entry, so its options are the fixed levels 0..5
            ShortcutMenuItem(
                statusCode,
                PrefStringResolver.resolvePrefString(context, "brightness"),
                Array(6) { it.toString() },
                valuesMap[statusCode] ?: ""
            )
        } else {
            // Codes with no menu entry, other than 8319, get a placeholder with empty name,
            // options and value, so the array keeps one slot per code.
            ShortcutMenuItem(statusCode, "", emptyArray(), "")
        }
    }
}
