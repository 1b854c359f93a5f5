/*
 * Parses an XML listing from the camera HTTP client into MediaItem2 objects, one per Item element,
 * reading the text of its Name, Size, FrameRate and Index children.
 */
package app.ly

import org.jsoup.Jsoup

import app.device.CameraHttpClient

class MediaItemListParser : CameraHttpClient.ResponseConverter<List<MediaItem2>> {
    override fun convert(content: String?): List<MediaItem2> {
        // A null or empty body gives an empty list.
        if (content.isNullOrEmpty()) return emptyList()
        
        val list = mutableListOf<MediaItem2>()
        try {
            val xml = Jsoup.parse(content)
            val items = xml.select("Item")
            for (itemNode in items) {
                val mediaItem = MediaItem2()
                // The item is added before its fields are read, so if a child is absent the
                // exception ends the loop: this entry stays with its unread fields empty, and
                // later items are dropped.
                list.add(mediaItem)
                mediaItem.name = itemNode.selectFirst("Name").text()
                mediaItem.size = itemNode.selectFirst("Size").text()
                mediaItem.frameRate = itemNode.selectFirst("FrameRate").text()
                mediaItem.index = itemNode.selectFirst("Index").text()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }
}
