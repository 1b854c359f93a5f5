package app.album2

/**
 * Data-class equality compares all four fields, so two entries with the same url but different
 * dateTime are not equal.
 */
data class DownloadInfo(
    val urlText: String,
    val fileNameText: String,
    val timestamp: Long = 0,
    val firmwareHashText: String = ""
)
