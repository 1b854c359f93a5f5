/*
 * Parses a camera's XML file listing into Media objects. convert hands each file element to
 * parseMedia, which classifies it by extension, prefixes the host to form its URL, and reads size,
 * time and duration from child tags. Videos get a cover URL built from a thumbnail path.
 */
package app.menu

import app.device.CameraHttpClient
import app.menu.StorageConstants.Companion.TYPE_PHOTO
import app.menu.StorageConstants.Companion.TYPE_VIDEO
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import m.mifan.acase.core.Media
import java.io.File
import java.text.SimpleDateFormat

class MediaListParser(private val host: String) : CameraHttpClient.ResponseConverter<List<Media>> {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    private fun mediaTypeOf(path: String): Int {
        // The extension is compared in lower case, so "A.MP4" is a video; a name without a dot
        // uses the whole name as the suffix.
        val suffix = path.substringAfterLast(".").lowercase()

        return when (suffix) {
            "ts", "mov", "mp4" -> TYPE_VIDEO
            "jpg" -> TYPE_PHOTO
            else -> -1
        }
    }

    //传入image path或 video path
    private fun buildThumbPath(path: String): String {
        // For example, "/A/B/x.mp4" drops its first segment to become "/B/x.mp4", "x/y.mp4" keeps
        // only "/y.mp4", and "/mnt/..." stays whole; each result then gets a "/thumb" prefix.
        val p = if (!path.startsWith("/mnt")) {
            if (path.startsWith("/")) {
                val secondIndex = path.indexOf("/", 1)
                if (secondIndex != -1) {
                    path.substring(secondIndex)
                } else {
                    path
                }
            } else {
                val lastIndex = path.lastIndexOf("/")
                "/".plus(path.substring(lastIndex + 1))
            }
        } else {
            path
        }

        return "/thumb".plus(p)
    }

    private fun parseTime(date: String): Long {
        return try {
            // Times that are empty or cannot be parsed fall back to 0.
            dateFormat.parse(date.trim()).time
        } catch (e: java.lang.Exception) {
            0
        }
    }

    fun extractFileName(path: String): String {
        val index = path.lastIndexOf(File.separatorChar)

        return if (index == -1) path else path.substring(index + 1)
    }

    fun parseMedia(element: Element): Media? {
        val name = element.getElementsByTag("name").text()

        val type = mediaTypeOf(name)
        if (type == -1) return null

        val url = host.plus(name)
        val media = Media()
        media.path = url
        media.source = url
        media.fileName = extractFileName(url)
        media.type = type
        // Type 2 equals TYPE_VIDEO, so only videos get a separate thumbnail cover; photos reuse
        // their own URL as the cover.
        media.coverPath = if (media.type == 2) host.plus(buildThumbPath(name)) else media.source

        element.children().forEach {
            when (it.tagName()) {
                "size" -> {
                    val size = it.text().toLongOrNull() ?: 0L

                    media.size = size
                }
                "time" -> {
                    val date = it.text()

                    media.date = parseTime(date)
                }
                "format" -> {
                    val durationText = it.attr("time")
                    // A missing or non-numeric time attribute becomes 0.1, and any value below 1
                    // is raised to 1, so a duration is never below 1; 2.9 truncates to 2.
                    val durationFromSeconds = (durationText.toFloatOrNull() ?: 0.1f)
                    val duration = durationFromSeconds.coerceAtLeast(1f)

                    media.duration = duration.toInt()
                }

            }
        }

        return media
    }

    override fun convert(content: String?): List<Media> {
        if (content == null) return emptyList()

        val document = Jsoup.parse(content)
        val isPhotoFormat = content.indexOf("<Photo>") != -1
        val list = mutableListOf<Media>()
        document.getElementsByTag("file").forEach {    //遍历所有文件节点
            val tmpMedia = parseMedia(it) ?: return@forEach

            // If the text contains "<Photo>" anywhere, a single video file makes the whole result
            // empty rather than a partial list.
            if (tmpMedia.type == TYPE_VIDEO && isPhotoFormat) {
                return emptyList()
            }

            list.add(tmpMedia)
        }

        return list
    }
}
