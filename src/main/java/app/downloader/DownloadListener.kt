/*
 * Callbacks posted by AbstractDownloader: index is the path's position in the pending batch and
 * remaining the count of downloads not yet completed.
 */
package app.downloader

interface DownloadListener {

    fun onDownloadStart(path: String, index: Int)

    fun onDownloadComplete(
        path: String,
        localPath: String,
        index: Int,
        cancelled: Boolean,
        exception: Exception?,
        remaining: Int,
    )

    fun onDownloadProgress(
        path: String,
        index: Int,
        downloaded: Long,
        total: Long,
        percent: Int,
    )
}
