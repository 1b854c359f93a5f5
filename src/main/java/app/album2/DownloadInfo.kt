package app.album2

/**
 * Data-class equality compares all four fields, so two entries with the same url but different
 * dateTime are not equal.
 */
data class DownloadInfo(
    val url: String,
    val fileName: String,
    val dateTime: Long = 0,
    val firmwareHash: String = ""
)
