/*
 * Runs the block against one editor, then saves with synchronous commit if requested, otherwise
 * asynchronous apply.
 */
package app.ktx

import android.annotation.SuppressLint
import android.content.SharedPreferences

@SuppressLint("ApplySharedPref")
inline fun SharedPreferences.edit(commit: Boolean = false, f: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.f()
    if (commit) {
        editor.commit()
    } else {
        editor.apply()
    }
}
