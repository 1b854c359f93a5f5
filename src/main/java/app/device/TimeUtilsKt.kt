/*
 * Helpers for formatting timestamps and second counts, parsing duration text and date strings, and
 * reading integers with fallbacks.
 */
package app.device

import java.text.SimpleDateFormat

/**
 * An invalid pattern makes SimpleDateFormat throw, so the result is an empty string.
 */
fun Long.formatDate(sample: String): String = try {
    SimpleDateFormat(sample).format(this@formatDate)
} catch (e: Exception) {
    ""
}

/**
 * Example: 3725 seconds gives 1 hour, 2 minutes, 5 seconds, formatted as "01:02:05".
 */
fun formatDuration(se: Int): String {
    val hour: Int = se / 3600
    val minute: Int = se % 3600 / 60
    val second: Int = se % 60
    return String.format("%02d:%02d:%02d", hour, minute, second)
}

/**
 * The hour field is dropped when zero, e.g. 125 gives "02:05" but 3725 gives "01:02:05".
 */
fun formatShortDuration(se: Int): String {
    val hour: Int = se / 3600
    val minute: Int = se % 3600 / 60
    val second: Int = se % 60

    return if (hour > 0) {
        String.format("%02d:%02d:%02d", hour, minute, second)
    } else {
        String.format("%02d:%02d", minute, second)
    }
}

/**
 * Suffixes match case-insensitively: "5 min" gives 300, "30SEC" gives 30, "45" gives 45, and "abc"
 * or null gives default.
 */
fun parseDuration(text: String?, default: Int): Int {
    if (text == null) return default
    return try {
        when {
            text.endsWith("min", true) -> text.substring(0, text.length - 3).trim().toInt() * 60
            text.endsWith("sec", true) -> text.substring(0, text.length - 3).trim().toInt()
            else -> text.toInt()
        }
    } catch (e: Exception) {
        default
    }
}

fun joinList(list: List<Any>): String {
    return list.joinToString()
}


/**
 * Null, empty or unparsable input yields 0; surrounding whitespace is trimmed before parsing.
 */
fun String?.parseDate(pattern: String): Long {
    if (this == null || isEmpty()) return 0L
    return try {
        return SimpleDateFormat(pattern).parse(this.trim()).time
    } catch (e: Exception) {
        e.printStackTrace()
        0L
    }
}

fun String?.toIntOrDefault(default: Int): Int = this?.toIntOrNull() ?: default
