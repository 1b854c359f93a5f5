/*
 * Builds the settings screen's list of DialogItem objects from two sources: the device menu
 * entries and a "preferences" JSON array read from a raw resource. loadMenu makes the first pass
 * over the menu entries, picking a ui type from each entry's id and children and building the item
 * with createItem. It then makes a second pass over the JSON entries, building each with
 * createPreference. Both passes read current values through getValue, which maps a command onto
 * the keys of mapValues. menuItems serves as a fallback source of list choices when the JSON gives
 * none.
 */
package app.menu

import android.content.Context
import androidx.annotation.RawRes
import app.preference.AlertPreference
import app.preference.DialogItem
import app.preference.Entry
import app.preference.ListChoiceDialog
import app.preference.MessageDialog
import app.preference.NoticePreference
import app.preference.SwitchPreference
import app.preference.TYPE_INLINE
import app.preference.TextInputDialog
import app.preference.TitleDialog
import app.preference.WifiCredentialDialog
import java.io.InputStreamReader
import org.json.JSONObject

class PreferenceBuilder(
    val version: String,
    context: Context,
    valMap: Map<String, String>,
    val menuItems: Map<String?, MenuEntry?>,
    val wifiInfo: Pair<String, String>? = null
) : app.preference.PreferenceBuilder(context, valMap) {

    /**
     * Keys that already contain a dot pass through unchanged. Other keys get the "Camera.Menu."
     * prefix, after two spellings are corrected: "Videores" becomes "Camera.Menu.VideoRes", and
     * "Brightness" becomes "Camera.Menu.Brightness".
     */
    fun toMenuKey(key: String): String {
        var menuKey = key
        if (!key.contains(".")) {
            if (key == "Videores") menuKey = "VideoRes"
            else if (key == "Imageres") menuKey = "ImageRes"
            menuKey = "Camera.Menu.$menuKey"
        }
        return menuKey
    }

    /**
     * Gives "" when the item has no "tips" key, and "" also as the fallback when the tips string
     * cannot be resolved.
     */
    fun getTips(jsonItem: JSONObject): String {
        return if (jsonItem.has("tips")) {
            resolveStringWithDefault(jsonItem.optString("tips"), "")
        } else {
            ""
        }
    }

    /**
     * A command with no stored value yields "", never null.
     */
    fun getValue(cmd: String): String {
        return mapValues[toMenuKey(cmd)] ?: ""
    }

    /**
     * Only UIList and UISwitch are filtered; any other ui, including null, is showable. A switch
     * needs its cmd to be a key in menuItems. A list also needs a non-null entry with at least one
     * child.
     */
    fun isShowable(ui: String?, cmd: String?): Boolean {
        if ("UIList" == ui || "UISwitch" == ui) {

            // check if available in the menu items
            if (!menuItems.containsKey(cmd))
                return false

            if ("UIList" == ui) {
                val menuList = menuItems[cmd] ?: return false
                if (menuList.children.isEmpty()) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Items from the menu entries come first, in mapMenu's key order, followed by the enabled JSON
     * items. Every value in mapMenu must be non-null, because the !! throws otherwise.
     */
    fun loadMenu(mapMenu: Map<String, MenuEntry?>, @RawRes jsonRawId: Int): List<DialogItem> {
        // jsonText
        var reader: InputStreamReader? = null
        // Any failure while opening or reading the resource ends the whole load with an empty
        // list; the finally block still closes the reader.
        val jsonText = try {
            reader = InputStreamReader(context.resources.openRawResource(jsonRawId), Charsets.UTF_8)
            reader.readText()
        } catch (e: Exception) {
            return emptyList()
        } finally {
            try {
                reader?.close()
            } catch (e: Exception) {
                // a failed close does not affect the text already read
            }
        }

        println("========jsonMenu jsonText=$jsonText")
        // jsonObj
        val jsonObj = try {
            // Malformed JSON, or a missing "preferences" array, also gives an empty list rather
            // than an error.
            JSONObject(jsonText)
        } catch (e: Exception) {
            return emptyList()
        }

        val jsonMenu = jsonObj.optJSONArray("preferences")
            ?: return emptyList()

        val itemList: MutableList<DialogItem> = ArrayList()
        for (k in mapMenu.keys) {
            val menuList = mapMenu[k]!!
            var jsonItem = JSONObject()
            println("========mapMenu item=$menuList")
            val children = menuList.children
            var ui: String
            // SD0 and FactoryReset get dedicated ui types. Their jsonItem is the last JSON object
            // whose cmd is "SDFormat" or "reset". If none matches, the empty JSONObject stays and
            // getTips returns "".
            if (menuList.id == "SD0") {
                ui = "UISDFormat"
                for (i in 0 until jsonMenu.length()) {
                    val item1 = jsonMenu.optJSONObject(i) ?: continue
                    if (item1.optString("cmd") == "SDFormat") {
                        jsonItem = item1
                    }
                }
            } else if (menuList.id == "FactoryReset") {
                ui = "UIReset"
                for (i in 0 until jsonMenu.length()) {
                    val item1 = jsonMenu.optJSONObject(i) ?: continue
                    if (item1.optString("cmd") == "reset") {
                        jsonItem = item1
                    }
                }
            }
            // SD0 - UISDFormat
            // FactoryReset - UIReset
            else if (children.size == 2 && children.any { "on".equals(it.getId(), true) }
                && children.any { "off".equals(it.getId(), true) }) {
                // A switch is chosen when there are exactly two children with ids "on" and "off"
                // (any case), or a single "off" child. For example, ids ["ON", "off"] give
                // UISwitch, while ["on", "off", "auto"] fall through to UIList.
                ui = "UISwitch"
            } else if (children.size == 1 && children.any { "off".equals(it.getId(), true) }) {
                ui = "UISwitch"
            }
            else {
                // Entries with no children become actions, and all others become lists.
                ui = if (children.isEmpty()) {
                    "UIAction"
                } else {
                    "UIList"
                }
            }

            // The raw title doubles as the fallback, so an unresolvable title is shown as is.
            val title = resolveStringWithDefault(menuList.title, menuList.title)

            val item = createItem(
                ui, menuList.id, title,
                getValue(menuList.id), jsonItem, menuList
            )

            itemList.add(applyDefaults(item, menuList.id, title))
        }

        // The second pass skips null array slots and objects with "disable" set to true.
        for (i in 0 until jsonMenu.length()) {
            val jsonItem = jsonMenu.optJSONObject(i)
            if (jsonItem == null || jsonItem.optBoolean("disable"))
                continue

            val ui = jsonItem.optString("ui") ?: ""
            val cmd = jsonItem.optString("cmd") ?: ""
            val name = jsonItem.optString("name_trn") ?: ""
            val title = resolveStringWithDefault(name, name)
            val value = getValue(cmd)


            println("========jsonMenu item=  title=$title value=$value cmd=$cmd ")
            // These two commands come only from the SD0 and FactoryReset menu entries of the first
            // pass, so a JSON entry for them never adds a second item.
            if ("reset" == cmd || "SDFormat" == cmd) {
                // have dedicated item
                continue
            }
            val item = createPreference(ui, cmd, title, value, jsonItem)

            itemList.add(applyDefaults(item, cmd, title))
        }
        return itemList
    }

    /**
     * Builds an item from a JSON entry by its ui string. Any ui that is not recognised yields a
     * plain DialogItem.
     */
    override fun createPreference(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject): DialogItem {
        val item: DialogItem
        if ("UIAction" == ui) {
            item = if ("Net.WIFI_AP.SSID:Net.WIFI_AP.CryptoKey" == cmd) {
                // Only this combined SSID and key command gets the credential dialog, filled from
                // wifiInfo. If wifiInfo is null, both fields are passed as null.
                WifiCredentialDialog(title, cmd, wifiInfo?.first, wifiInfo?.second)
            } else {
                MessageDialog(getTips(jsonItem), "", "")
            }
        } else if ("UIHeader" == ui) {
            item = TitleDialog(title)
        } else if ("UIList" == ui) {
            val menuList = menuItems[cmd]
            // Choices listed in the JSON win. The device menu entry's children, with their titles
            // resolved, are used only when the JSON gives none. With neither source, the list has
            // no entries.
            var entries = parseOptions(jsonItem)
            println("klsndklasdmskalmd  " + entries.isEmpty() + "  " + (menuList != null))

            if (entries.isEmpty() && menuList != null) {
                println("kdlsjhflkjf 0 ")
                entries = menuList.children.map {
                    Entry(resolvePref(it.getTitle()), it.getId())
                }.toTypedArray()
            } else {
                println("kdlsjhflkjf 1 ")
            }

            item = ListChoiceDialog(title, entries, value)
        } else if (TYPE_INLINE == ui) {
            val menuList = menuItems[cmd]
            var entries = parseOptions(jsonItem)
            if (entries.isEmpty() && menuList != null) {
                entries = menuList.children.map { Entry(resolvePref(it.getTitle()), it.getId()) }.toTypedArray()
            }

            item = ListChoiceDialog(title, entries, value)
        } else if ("UIText" == ui) {
            item = DialogItem()
            item.value = if ("fw_version" == cmd) {
                // The firmware row reads the "Camera.Menu.FWversion" value from the device map,
                // not the cmd's own value.
                getValue("FWversion")
            } else {
                value
            }
        } else if ("UISwitch" == ui) {
            val switchValues = parseOnOffLabels(jsonItem)
            // The switch is checked only when the value exactly equals the first label,
            // case-sensitively.
            item = SwitchPreference(
                switchValues.first, switchValues.second,
                value == switchValues.first
            )
        } else if ("UISDFormat" == ui) {
            item = NoticePreference(title, getTips(jsonItem), "")
        } else if ("UIReset" == ui) {
            item = AlertPreference(title, getTips(jsonItem), "")
        } else if ("UIInput" == ui) {
            val dialog = TextInputDialog(title, cmd, value)
            item = dialog
            // Limits from the JSON entry are applied to the dialog after it is built.
            applyInputLimits(dialog, jsonItem)
        } else {
            item = DialogItem()
        }
        return item
    }

    fun toSwitchValues(switchValue: String): Pair<String, String> {
        var name = switchValue
        var value = switchValue
        // every switch is sent as "1" (on) / "0" (off), whatever the reported value
        if ("on".equals(switchValue, true)) {
            name = "1"
            value = "0"
        } else if ("off".equals(switchValue, true)) {
            name = "1"
            value = "0"
        } else {
            name = "1"
            value = "0"
        }
        return name to value
    }

    /**
     * Builds an item for a device menu entry. List choices come from menuList's own children
     * first, and from menuItems[cmd] only when it has none. Actions here carry the title and cmd
     * instead of tips.
     */
    fun createItem(
        ui: String?, cmd: String, title: String, value: String,
        jsonItem: JSONObject, menuList: MenuEntry
    ): DialogItem {
        val item: DialogItem
        if ("UIAction" == ui) {
            item = MessageDialog("", title, cmd)
        } else if ("UIHeader" == ui) {
            item = TitleDialog(title)
        } else if (TYPE_INLINE == ui || "UIList" == ui) {
            val menuList2 = menuItems[cmd]
            var entries = menuList.children.map { Entry(resolvePref(it.getTitle()), it.getId()) }.toTypedArray()
            if (entries.isEmpty() && menuList2 != null) {
                entries = menuList2.children.map { Entry(resolvePref(it.getTitle()), it.getId()) }.toTypedArray()
            }
            item = ListChoiceDialog(title, entries, value)
        } else if ("UIText" == ui) {
            item = DialogItem()
            item.value = if ("fw_version" == cmd) {
                // Unlike createPreference, the firmware row here shows the version passed to the
                // constructor.
                version
            } else {
                value
            }

            val summary = "=======summary  " + item.value
            println(summary)
        } else if ("UISwitch" == ui) {
            // Checked when the device value is "1" or "on" (any case).
            val switchValues = toSwitchValues(value)
            item = SwitchPreference(
                switchValues.first, switchValues.second,
                value == "1" || "on".equals(value, true)
            )
        } else if ("UISDFormat" == ui) {
            // jsonItem is the matched SDFormat or reset object from loadMenu, or an empty object,
            // which leaves the tips "".
            item = NoticePreference(title, getTips(jsonItem), "")
        } else if ("UIReset" == ui) {
            item = AlertPreference(title, getTips(jsonItem), "")
        } else if ("UIInput" == ui) {
            val dialog = TextInputDialog(title, cmd, value)
            item = dialog
            applyInputLimits(dialog, jsonItem)
        } else {
            item = DialogItem()
        }
        return item
    }
}
