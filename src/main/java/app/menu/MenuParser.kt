package app.menu

import app.device.CameraHttpClient
import org.jsoup.Jsoup

/**
 * Builds one MenuEntry per <menu> element. Null content gives an empty list.
 */
class MenuParser : CameraHttpClient.ResponseConverter<List<MenuEntry>> {
    override fun convert(content: String?): List<MenuEntry> {
        content ?: return emptyList()
        val entries = mutableListOf<MenuEntry>()
        val rooms = Jsoup.parse(content).select("menu")
        for (r in rooms) {
            val room = MenuEntry()
            // The entry is added before its fields are set, so a menu with no children still
            // appears, with only id and title filled.
            entries.add(room)
            val address = r.attr("id")
            room.id = address
            val name = r.attr("title")
            room.title = name
            val allServers = r.children()
            if (allServers.size > 0) {
                val size = allServers.size
                var index = 0

                var path = ""
                // a leading <sel> child holds the selected value, the remaining children are the choices
                if (size > 0 && "sel" == allServers[index].tagName()) {
                    path = allServers[index].text()
                    room.selected = path
                    index++
                }

                // The array leaves out the consumed <sel> child. Five children with a leading
                // <sel> give four choices.
                val servers = Array(allServers.size - index) {
                    val serverE = allServers[index + it]
                    val sId = serverE.attr("id")
                    val serverName = serverE.text()
                    Choice(sId, serverName)
                }
                room.children = servers
            }

        }

        return entries
    }
}
