/*
 * Keeps string lists in one SharedPreferences file as JSON array text. Every call is a silent
 * no-op or returns the caller's default until init has run, so init must come first.
 */
@file:JvmName("ModeListStore")

package mode

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * 字符串列表的键值存储（SharedPreferences），ModeStore 用它保存机型列表
 */
private var preferences: SharedPreferences? = null

fun init(context: Context) {
    // The application context is kept, so the stored preferences do not hold on to an Activity.
    preferences = context.applicationContext.getSharedPreferences("mode_store", Context.MODE_PRIVATE)
}

/** 读取 key 下的列表，没有时返回 default */
fun getStringList(key: String, default: MutableList<String>): MutableList<String> {
    // If init has not run or nothing is stored under the key, the caller's default list comes back
    // unchanged.
    val json = preferences?.getString(key, null) ?: return default
    val array = JSONArray(json)
    // Stored ["K3","K3R"] comes back as a new mutable list of "K3" and "K3R".
    return MutableList(array.length()) { array.getString(it) }
}

/** 保存 key 下的列表 */
fun putStringList(key: String, list: List<String>) {
    // apply() writes in the background. Before init the save is dropped without notice.
    preferences?.edit()?.putString(key, JSONArray(list).toString())?.apply()
}
