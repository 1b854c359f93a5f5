/*
 * Maps a display name to a localized title by looking up a string resource named pref_ plus the
 * lowercased name with its spaces turned into underscores. When that lookup fails, the name itself
 * is used.
 */
package app.preference

import android.content.Context
import java.util.Locale

object PrefResolver {
    fun resolvePrefTitle(context: Context, prefName: String): String {
        if (prefName.isEmpty()) {
            return ""
        }
        // For example, "Video Quality" becomes pref_video_quality.
        val prefKey = "pref_" + prefName.lowercase(Locale.getDefault()).replace(" ", "_")
        val titleRes = context.resources.getIdentifier(
            prefKey,
            "string",
            context.applicationContext.packageName
        )
        var title = prefName
        if (titleRes != -1) {
            try {
                title = context.resources.getString(titleRes)
            } catch (ignored: Exception) {
            }
        }
        return title
    }
}
