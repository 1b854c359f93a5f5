/*
 * Builds settings dialog items from a JSON menu description in a raw resource, checked against the
 * device's menu list and filled with current values from mapValues. loadPreferences reads and
 * parses the resource, filters its entries, and passes each kept entry to createItem. createItem
 * picks a DialogItem subclass by the entry's ui string and then sets key and title through
 * initItem. Some input defaults are read from the device through blocking protocol calls, and the
 * Wi-Fi pair is fetched once and kept in cachedPair for the life of the builder. Name keys in the
 * JSON are resolved to app string resources where one exists.
 */
package app.ly

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import androidx.annotation.RawRes
import app.device.CacheUtils
import app.ly.UiTypes.UI_TYPE_ACTION
import app.ly.UiTypes.UI_TYPE_CLEAN_CACHE
import app.ly.UiTypes.UI_TYPE_HEADER
import app.ly.UiTypes.UI_TYPE_INPUT
import app.ly.UiTypes.UI_TYPE_LIST
import app.ly.UiTypes.UI_TYPE_RESET
import app.ly.UiTypes.UI_TYPE_SD_FORMAT
import app.ly.UiTypes.UI_TYPE_SEEK_BAR
import app.ly.UiTypes.UI_TYPE_SUB_HEADER
import app.ly.UiTypes.UI_TYPE_SWITCH
import app.ly.UiTypes.UI_TYPE_TEXT
import app.ly.UiTypes.UI_TYPE_UPDATE
import app.preference.AlertPreference
import app.preference.CacheClearDialog
import app.preference.DialogItem
import app.preference.DialogPreference
import app.preference.Entry
import app.preference.ListChoiceDialog
import app.preference.MessageDialog
import app.preference.NoticePreference
import app.preference.PrefResolver
import app.preference.ProgressPreference
import app.preference.SwitchPreference
import app.preference.TextInputDialog
import app.preference.TitleDialog
import app.preference.TitlePreference
import app.preference.WifiCredentialDialog
import java.io.InputStreamReader
import m.mifan.acase.R
import org.json.JSONObject

open class MenuBuilder(
    val context: Context,
    val menuList: List<MenuItem2>,
    val mapValues: Map<String, String>,
    private val protocol: LyProtocol
) {
    /**
     * Returns an empty list when the resource can't be read, isn't valid JSON or has no
     * preferences array; otherwise returns items in the JSON's order.
     */
    fun loadPreferences(@RawRes id: Int): List<DialogItem> {
        var reader: InputStreamReader? = null
        val jsonStr = try {
            reader = InputStreamReader(context.resources.openRawResource(id), Charsets.UTF_8)
            reader.readText()
        } catch (e: Exception) {
            return emptyList()
        } finally {
            // The finally block also runs after the early return in the catch, so the reader is
            // closed on every path.
            try {
                reader?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val menuJson = try {
            JSONObject(jsonStr)
        } catch (e: Exception) {
            return emptyList()
        }
        val preferencesArray = menuJson.optJSONArray("preferences") ?: return emptyList()

        val result = mutableListOf<DialogItem>()

        // This blocking query runs once before the loop, even when no entry uses the Edog tag.
        val versionInfo = protocol.queryVersionSync()

        val length = preferencesArray.length()
        for (i in 0 until length) {
            val obj = preferencesArray.optJSONObject(i) ?: continue

            // An enable value of 1 hides the entry; a missing key reads as 0, so the entry is
            // kept.
            if (obj.optInt("enable") == 1) continue
            val uiType = obj.optString("ui") ?: ""
            val cmd = obj.optString("cmd") ?: ""
            val titleTag = obj.optString("name_trn") ?: ""
            val title = resolveString(titleTag)
            // A cmd with no stored value gets an empty string, which a switch reads as off and a
            // seek bar as 0.
            val value = mapValues[cmd] ?: ""
            // A cmd that is no number (empty, a combined one like "3003:3004", or an app key like
            // "clean_cache") can't match a device menu command, so it is added without that check. The exception is UIUpdate, which needs Edog equal
            // to "1".
            if (cmd.toIntOrNull() == null) {
                if (!(uiType == UI_TYPE_UPDATE)) {
                    result.add(createItem(uiType, cmd, title, value, obj))
                } else if (uiType == UI_TYPE_UPDATE && versionInfo.getTagValue("Edog") == "1") {
                    result.add(createItem(uiType, cmd, title, value, obj))
                }
            } else {
                // A numeric cmd is added once for each menuList entry with the same cmd, so it is
                // dropped if there is no match and repeated if there are duplicates.
                for (j in menuList.indices) {
                    if (cmd == menuList[j].cmd) {
                        result.add(createItem(uiType, cmd, title, value, obj))
                    }
                }
            }
        }
        return result
    }

    // 构建对话项，根据 UI 类型指定具体实现
    open fun createItem(
        ui: String,
        cmd: String,
        title: String,
        value: String,
        jsonItem: JSONObject
    ): DialogItem {
        println("sljdlkasjdlkas  $ui")
        val item = when (ui) {
            UI_TYPE_LIST -> {
                // Options come from the device menu entry with the same cmd: labels are localized
                // and the option index is the stored value. With no match, the dialog gets an
                // empty choice list.
                val listEntries = menuList.find { it.cmd == cmd }?.options?.map {
                    Entry(localizeValue(it.name), it.index.toString())
                }?.toTypedArray() ?: emptyArray()
                ListChoiceDialog(title, listEntries, value)
            }

            UI_TYPE_ACTION -> {
                // The combined command gets a credential dialog prefilled from the cached pair;
                // any other action becomes an empty MessageDialog.
                if (cmd == "3003:3004") {
                    val pair = getCachedPair()
                    WifiCredentialDialog(title, cmd, pair.first, pair.second)
                } else {
                    MessageDialog("", "", "")
                }
            }

            UI_TYPE_INPUT -> {
                val inputValue = when {
                    // 3003 and 3004 prefill from the same cached pair, so the two inputs cost only
                    // one device query.
                    cmd == "3003" -> getCachedPair().first
                    cmd == "3004" -> getCachedPair().second
                    // 3041 shows the text read with command 3044, and a stored "1+CAM" shows as
                    // "CAM". An empty result falls back to the fixed default.
                    cmd == "3041" -> {
                        val stored = readProtocolString3044()
                        when {
                            stored.isEmpty() -> "ACMECAM"
                            stored.startsWith("1+") -> stored.substring(2)
                            else -> stored
                        }
                    }

                    // 8219 is prefilled from command 8229.
                    cmd == "8219" -> readProtocolString8229()
                    else -> ""
                }
                // The input rules from the JSON entry are applied after the dialog is built,
                // overriding its defaults.
                TextInputDialog(title, cmd, inputValue).apply { applyInputRules(this, jsonItem) }
            }

            UI_TYPE_SWITCH -> {
                val pair = parseOnOffPair(jsonItem)
                // The on/off strings from the JSON label the switch, but it starts checked only
                // when the stored value is exactly "1".
                SwitchPreference(pair.first, pair.second, (value == "1"))
            }

            UI_TYPE_TEXT -> {
                DialogItem().apply { this.value = value }
            }

            UI_TYPE_HEADER -> {
                TitleDialog(title)
            }

            UI_TYPE_SUB_HEADER -> {
                TitlePreference(title)
            }

            UI_TYPE_RESET -> {
                AlertPreference(title, context.resources.getString(R.string.case_ui_core_shure_reset), "")
            }

            UI_TYPE_SEEK_BAR -> {
                // The maximum is fixed at 10, and a non-numeric value starts the bar at 0.
                ProgressPreference(title, 10, value.toIntOrNull() ?: 0)
            }

            UI_TYPE_SD_FORMAT -> {
                NoticePreference(title, context.resources.getString(R.string.case_ui_core_stop_recording_format), "")
            }

            UI_TYPE_CLEAN_CACHE -> {
                // The cache sizes are read once, when the item is built.
                CacheClearDialog("", "", "", CacheUtils.getAppCaches(context))
            }

            UI_TYPE_UPDATE -> {
                DialogPreference(context.resources.getString(R.string.case_ui_core_update_edog), title = title, key = cmd)
            }

            else -> DialogItem()
        }
        // This runs for every branch, including the fallback, so key and title always come from
        // cmd and title.
        item.initItem(cmd, title)
        return item
    }

    // 初始化基本属性
    open fun DialogItem.initItem(cmd: String, title: String) {
        key = cmd
        this.title = title
    }

    // 为输入框设置规则
    private fun applyInputRules(input: TextInputDialog, obj: JSONObject) {
        // Each rule applies only when its key is present and its value is non-empty or non-zero,
        // so a 0 keeps the dialog's own limit.
        if (obj.has("digits")) {
            val digits = obj.optString("digits") ?: return
            if (digits.isNotEmpty()) input.allowedChars = digits
        }
        if (obj.has("maxLength")) {
            val maxLength = obj.optInt("maxLength", 0)
            if (maxLength != 0) input.maxLength = maxLength
        }
        if (obj.has("minLength")) {
            val minLength = obj.optInt("minLength", 0)
            if (minLength != 0) input.limit = minLength
        }
        // Help text is always assigned; with no tips_trn it becomes an empty string.
        input.helpText = resolveString(obj.optString("tips_trn") ?: "")
    }

    // 本地化枚举值
    fun localizeValue(value: String): String = PrefResolver.resolvePrefTitle(context, value)

    // 解析资源字符串
    fun resolveString(key: String): String {
        if (key.isEmpty()) return ""
        var target = key
        val id = context.resources.getIdentifier(key, "string", context.applicationContext.packageName)
        if(id != -1){
            try {
                target = context.resources.getString(id)
            }catch (e:Exception){

            }
        }
        return target
    }

    /**
     * Unlike resolveString, a null or empty key returns an empty string rather than the default,
     * and an unresolved key returns the default instead of the key.
     */
    fun resolveStringOrDefault(key: String?, default: String): String {
        if (key.isNullOrEmpty()) return ""
        val id = context.resources.getIdentifier(key, "string", context.applicationContext.packageName)
        var target = default
        if(id != -1){
            try {
                target = context.resources.getString(id)
            }catch (e:Exception){

            }
        }
        return target
    }

    // 解析选项列表
    fun parseItems(jsonItem: JSONObject): Array<Entry> {
        // Each element becomes an Entry of label and key. The key falls back to the index when it
        // is absent or empty, so a third item without a key gets "2". A resolvable strRes replaces
        // the value label.
        if (!jsonItem.has("items")) return emptyArray()
        val array = jsonItem.optJSONArray("items")
        return Array(array.length()) { i ->
            val item = array.optJSONObject(i)
            val key = if (item.has("key")) item.optString("key") ?: "" else i.toString()
            val k = key.ifEmpty { i.toString() }
            var v = item.optString("value") ?: "" // 添加默认值处理可能的空值
            if (item.has("strRes")) {
                v = resolveStringOrDefault(item.optString("strRes"), v) // 处理字符串解析时的异常
            }
            Entry(v, k)
        }
    }

    // 解析 On/Off 标识
    fun parseOnOffPair(jsonItem: JSONObject): Pair<String, String> {
        // Missing keys default to "1" for on and "0" for off.
        val on = if (jsonItem.has("on")) jsonItem.optString("on") else "1"
        val off = if (jsonItem.has("off")) jsonItem.optString("off") else "0"
        return on to off
    }

    private fun readProtocolString3044(): String {
        return protocol.sendCommandSync(3044).getTagValue("String")
    }

    private fun readProtocolString8229(): String {
        return protocol.sendCommandSync(8229).getTagValue("String")
    }

    // WiFi 信息缓存
    private fun getCachedPair(): Pair<String, String> {
        // The first call blocks on a device query and later calls reuse its result; a null result
        // is retried on the next call and reads as two empty strings.
        if (cachedPair == null) {
            cachedPair = protocol.getWifiInfoSync()
        }
        return cachedPair ?: ("" to "")
    }

    private var cachedPair: Pair<String, String>? = null

    @SuppressLint("MissingPermission")
    fun getWifiSsid(): String {
        val appContext = context.applicationContext
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        Log.d("123->","wifi=" + wifiInfo.ssid)

        var ssid = wifiInfo.ssid
        if (ssid.isEmpty()) {
            val cfgs = wifiManager.configuredNetworks
            val networkId = wifiInfo.networkId
            for (cfg in cfgs) {
                if (cfg.networkId == networkId) {
                    ssid = cfg.SSID
                }
            }
        }
        return ssid.replace("\"","").replace("\"","")
    }
}
