/*
 * Maps a preference name to a string resource named pref_ plus the lowercased name with spaces as
 * underscores, and falls back to the name itself.
 */
package app.ly

import android.content.Context

import java.util.Locale

object PrefStringResolver {
    /**
     * 根据 prefName 解析本地化文本
     */
    fun resolvePrefString(context: Context, prefName: String): String {
        // An empty name returns an empty string without a resource lookup.
        if (prefName.isEmpty()) return ""
        
        // 1. 尝试从 R.string 中找到对应的资源 ID
        val name = "pref_" + prefName.lowercase(Locale.getDefault()).replace(" ", "_")
        val resId = context.resources.getIdentifier(name, "string", context.applicationContext.packageName)
        
        return if (resId != -1) {
            try {
                context.resources.getString(resId)
            } catch (e: Exception) {
                // If the resource lookup throws, the raw name is returned.
                prefName
            }
        } else {
            // 2. 如果没有找到，直接返回原值
            prefName
        }
    }
}
