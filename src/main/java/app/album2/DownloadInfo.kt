package app.album2

/**
 * Data-class equality compares all four fields, so two entries with the same url but different
 * timestamp are not equal.
 */
data class DownloadInfo(
    val url: String,
    val fileName: String,
    val timestamp: Long = 0,
    val firmwareHash: String = ""
)
