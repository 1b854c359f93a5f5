/*
 * Forwards every download call to a swappable AbstractDownloader, which starts as one that
 * performs no transfers.
 */
package app.downloader

class DownloadFacade {

    private var engine: AbstractDownloader = NoOpDownloader()

    val pendingCount: Int
        get() = engine.pendingCount

    fun reset() = engine.reset()

    fun addListener(event: DownloadListener) = engine.addListener(event)

    fun removeListener(event: DownloadListener) = engine.removeListener(event)

    fun startDownload(path: String, fileName: String) {
        engine.enqueue(path, fileName)
    }

    fun cancel(path: String) = engine.cancel(path)

    fun cancelAll() = engine.cancelAll()

    fun setDelegate(delegate: AbstractDownloader) {
        // Resetting the old engine drops its listeners and paths, so listeners must be added after
        // a delegate is set.
        engine.reset()
        engine = delegate
    }
}
