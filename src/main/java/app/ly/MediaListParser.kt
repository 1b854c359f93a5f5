/*
 * Turns a camera file-list XML response into Media entries. Each File element gets a type from its
 * suffix and path, is kept or dropped by filterType, and gets a host-prefixed path and a cover
 * query. The list is then sorted newest first. Any exception, such as a missing child tag, makes
 * the whole call return an empty list.
 */
package app.ly

import app.device.CameraHttpClient
import m.mifan.acase.core.Media
import org.jsoup.Jsoup
import java.text.SimpleDateFormat

class MediaListParser(private val host: String) : CameraHttpClient.ResponseConverter<List<Media>> {
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
    /**
     * -1 keeps every entry; 1, 2 or 3 keeps only entries whose computed type matches.
     */
    var filterType = -1

    override fun convert(content: String?): List<Media> {
        if (content.isNullOrEmpty()) {
            return emptyList()
        }
        try {

            var doc = Jsoup.parse(content)
            var select = doc.select("File")
            val mediaList: MutableList<Media> = ArrayList()
            for (ele in select) {
                val path = ele.selectFirst("fpath")!!.text()
                val isEmergency = path.contains("EMERG", ignoreCase = true)
                val suffix = path.substringAfterLast(".").lowercase()
                val type: Int
                // A ts, mp4 or mov file is type 3 when its path contains EMERG in any case,
                // otherwise type 2; every other suffix is type 1. For example, A:/X/EMERG1.MP4 has
                // suffix mp4 and becomes type 3.
                if ("ts" == suffix || "mp4" == suffix || "mov" == suffix) {
                    type = if (isEmergency) {
                        3
                    } else {
                        2
                    }
                } else {
                    type = 1
                }
                val isPLOCK = ele.selectFirst("attr")!!.text() == "33"

                if (filterType == -1 || filterType == type) {

                    // Strips the drive prefix and turns backslashes into slashes, so
                    // A:\Video\a.mp4 becomes /Video/a.mp4, which host is then prefixed to.
                    val relativePath = path.replace("A:", "").replace("\\", "/")
                    println("===过滤：$ele")

                    val mediaSize = ele.selectFirst("size")!!.text()
                    val dateTime = ele.selectFirst("time")!!.text()
                    val media = Media()
                    mediaList.add(media)
                    media.source = relativePath
                    media.type = type
                    media.path = host + relativePath
                    media.fileName = media.path.split("/").last()
                    media.size = mediaSize.toLongOrNull() ?: 0
                    // A time that does not parse throws, and the catch then empties the whole
                    // result; a parsed epoch of zero leaves date at its default.
                    val time = dateFormat.parse(dateTime)?.time ?: 0
                    if (time != 0L) {
                        media.date = time
                    }
                    media.coverPath = "${media.path}?custom=1&cmd=4001"
                }
            }

            return mediaList.sortedWith(MediaTimeComparator())
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }

    class MediaTimeComparator : Comparator<Media> {
        override fun compare(o1: Media, o2: Media): Int {
            // The arguments are swapped so later dates sort first.
            return compareValues(o2.date, o1.date)
        }
    }
}
