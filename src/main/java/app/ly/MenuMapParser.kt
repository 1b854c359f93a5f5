/*
 * Builds a map from command to MenuItem2 out of the Item elements in an XML menu response. It
 * reads Cmd, Name and the optional MenuList options of each item.
 */
package app.ly

import app.device.CameraHttpClient
import org.jsoup.Jsoup

class MenuMapParser : CameraHttpClient.ResponseConverter<Map<String, MenuItem2>> {
    override fun convert(content: String?): Map<String, MenuItem2> {
        if (content.isNullOrEmpty()) {
            return emptyMap()
        }
        val menuList = mutableMapOf<String, MenuItem2>()
        // An exception stops parsing, but the items added before it are still returned.
        try {
            Jsoup.parse(content).select("Item").forEach {
                val item = MenuItem2()
                item.cmd = it.selectFirst("Cmd")!!.text()
                item.name = it.selectFirst("Name")!!.text()
                val menuListNode = it.selectFirst("MenuList")
                // Without a MenuList, the item keeps its empty options list.
                if (menuListNode != null) {
                    val options = mutableListOf<MenuItem2.MenuOption>()
                    item.options = options
                    // Each option takes its index from Index and its name from the Id tag.
                    menuListNode.select("Option").forEach {
                        options.add(
                            MenuItem2.MenuOption(
                                it.selectFirst("Index")!!.text(),
                                it.selectFirst("Id")!!.text()
                            )
                        )
                    }
                }
                // A repeated Cmd replaces the earlier item.
                menuList[item.cmd] = item
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return menuList
    }
}
