/*
 * Interface for item views that can also show whether their content has been downloaded.
 */
package app.album

/**
 * 可下载的
 */
interface DownloadableView<T> : ItemActions<T> {
    fun setDownloaded(isDownloaded: Boolean)
}
