/*
 * Turns a JSON raw resource into DialogItem objects. loadPreferences reads the preferences array
 * and skips disabled or non-object entries. For each remaining entry it resolves the title from a
 * string resource and takes the current value from mapValues by the entry's cmd. The subclass then
 * builds the item through createPreference, applyDefaults fills an empty key or title, and
 * DefaultDialog results are dropped. The parse helpers let subclasses read list options, on/off
 * labels and input limits from an entry.
 */
package app.preference

import android.content.Context
import androidx.annotation.RawRes
import java.io.InputStreamReader
import org.json.JSONObject

abstract class PreferenceBuilder(val context: Context, val mapValues: Map<String, String>) {

    /**
     * Overwrites key and title unconditionally, unlike applyDefaults.
     */
    open fun applyCommand(item: DialogItem, cmd: String, title: String): DialogItem {
        item.key = cmd
        item.title = title
        return item
    }

    open fun applyDefaults(item: DialogItem, cmd: String, title: String): DialogItem {
        if (item.key.isEmpty()) item.key = cmd
        if (item.title.isEmpty()) item.title = title
        return item
    }

    fun applyInputLimits(item: TextInputDialog, jsonItem: JSONObject) {
        if (jsonItem.has("digits")) {
            val allowed = jsonItem.optString("digits") ?: return
            // An empty digits string leaves allowedChars unchanged.
            if (allowed.isNullOrEmpty().not())
                item.allowedChars = allowed
        }
        if (jsonItem.has("maxLength")) {
            val maxLength = jsonItem.optInt("maxLength")
            // A zero or non-numeric maxLength, which optInt reads as 0, leaves the existing limit
            // in place.
            if (maxLength != 0)
                item.maxLength = maxLength
        }
    }

    fun resolvePref(value: String): String {
        return PrefResolver.resolvePrefTitle(context, value)
    }

    /**
     * Returns the string resource named by key, or the key itself when getString fails. An empty
     * key gives an empty string.
     */
    fun resolveString(key: String): String {
        if (key.isEmpty()) {
            return ""
        }
        val id = context.resources.getIdentifier(
            key,
            "string",
            context.applicationContext.packageName
        )
        var str = key
        if (id != -1) {
            try {
                str = context.resources.getString(id)
            } catch (ignored: Exception) {
            }
        }
        return str
    }

    /**
     * Works like resolveString but falls back to default instead of the key. A null or empty key
     * returns an empty string, not default.
     */
    fun resolveStringWithDefault(key: String?, default: String): String {
        if (key.isNullOrEmpty()) {
            return ""
        }
        val id = context.resources.getIdentifier(
            key,
            "string",
            context.applicationContext.packageName
        )
        println("klsdjflksjfksljf $id")
        var str = default
        if (id != -1) {
            try {
                str = context.resources.getString(id)
            } catch (ignored: Exception) {
            }
        }
        return str
    }

    /**
     * Any failure while opening, reading or parsing the resource, or a missing preferences array,
     * yields an empty list instead of an exception.
     */
    fun loadPreferences(@RawRes id: Int): List<DialogItem> {
        var reader: InputStreamReader? = null
        val json = try {
            val input = context.resources.openRawResource(id)
            reader = InputStreamReader(input, Charsets.UTF_8)
            reader.readText()
        } catch (e: Exception) {
            return emptyList()
        } finally {
            // The reader is closed whether or not reading succeeded, and errors from closing are
            // swallowed.
            try {
                reader?.close()
            } catch (ignore: Exception) {
            }
        }
        val jsonObject = try {
            JSONObject(json)
        } catch (e: Exception) {
            return emptyList()
        }
        val preferences = jsonObject.optJSONArray("preferences")
            ?: return emptyList()
        val list = ArrayList<DialogItem>()
        for (i in 0 until preferences.length()) {
            val jsonItem = preferences.optJSONObject(i) ?: continue
            val disable = jsonItem.optBoolean("disable")
            if (disable) continue

            val type = jsonItem.optString("ui") ?: ""
            val cmd = jsonItem.optString("cmd") ?: ""
            val strRes = jsonItem.optString("strRes") ?: ""

            val title = resolveString(strRes)

            val value = mapValues[cmd] ?: ""

            // applyDefaults runs after the subclass builds the item, so a key or title the
            // subclass set is kept and only empty ones take cmd and title.
            val dialog = applyDefaults(createPreference(type, cmd, title, value, jsonItem), cmd, title)
            if (dialog is DefaultDialog) {
                // ignore
            } else {
                list.add(dialog)
            }
        }
        return list
    }

    abstract fun createPreference(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject): DialogItem

    /**
     * Each entry's value is its value field or, when that is missing or empty, its index; for
     * example, the third item without a value gets "2".
     */
    fun parseOptions(jsonItem: JSONObject): Array<Entry> {
        if (jsonItem.has("items").not()) {
            return emptyArray()
        }
        val items = jsonItem.optJSONArray("items")
        return Array(items.length()) { index ->
            val item = items.optJSONObject(index)
            val hasValue = item.has("value")
            val value = if (hasValue) {
                item.optString("value") ?: ""
            } else {
                index.toString()
            }.let {
                if (it.isEmpty()) {
                    index.toString()
                } else {
                    it
                }
            }
            // The label starts from the raw value field, which may be empty, and is replaced by
            // the strRes string when that resource resolves.
            val strValue = item.optString("value") ?: ""
            val label = if (item.has("strRes")) {
                resolveStringWithDefault(item.optString("strRes"), strValue)
            } else {
                strValue
            }
            Entry(label, value)
        }
    }

    /**
     * Missing on/off keys default to ON and OFF.
     */
    fun parseOnOffLabels(jsonItem: JSONObject): Pair<String, String> {
        val on = if (jsonItem.has("on")) jsonItem.optString("on") else "ON"
        val off = if (jsonItem.has("off")) jsonItem.optString("off") else "OFF"
        return on to off
    }
}
