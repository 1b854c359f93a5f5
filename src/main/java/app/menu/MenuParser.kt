package app.menu

import app.device.CameraHttpClient
import org.jsoup.Jsoup

/**
 * Builds one ServerEntry per <menu> element. Null content gives an empty list.
 */
class MenuParser : CameraHttpClient.ResponseConverter<List<ServerEntry>> {
    override fun convert(content: String?): List<ServerEntry> {
        content ?: return emptyList()
        val entries = mutableListOf<ServerEntry>()
        val rooms = Jsoup.parse(content).select("menu")
        for (r in rooms) {
            val room = ServerEntry()
            // The entry is added before its fields are set, so a menu with no children still
            // appears, with only address and user filled.
            entries.add(room)
            val address = r.attr("id")
            room.address = address
            val name = r.attr("title")
            room.user = name
            val allServers = r.children()
            if (allServers.size > 0) {
                val size = allServers.size
                var index = 0

                var path = ""
                // a leading <sel> child holds the selected value, the remaining children are the choices
                if (size > 0 && "sel" == allServers[index].tagName()) {
                    path = allServers[index].text()
                    room.path = path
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
