/*
 * Tracks download paths, hands each new one to a subclass through startDownload, and relays start,
 * progress and completion events to the registered listeners. Subclasses report through onStart,
 * onProgress and onComplete. Each of these posts to handler, so the notify methods, the listener
 * calls and the currentIndex update run later on that handler's looper. activePaths loses a path
 * on cancel or when its completion is delivered. pendingPaths keeps a path until cancel or reset,
 * so its size and order give the batch count and each path's index.
 */
package app.downloader

import android.os.Handler
import kotlin.math.roundToInt

abstract class AbstractDownloader {

    private val listeners = mutableListOf<DownloadListener>()
    /**
     * Paths whose completion has not yet been delivered; enqueue skips a path already here, so a
     * duplicate request starts nothing.
     */
    private val activePaths = mutableSetOf<String>()
    /**
     * Survives completion and is emptied only by cancel or reset. mutableSetOf keeps insertion
     * order, so indexOf gives the path's position in the batch.
     */
    private val pendingPaths = mutableSetOf<String>()

    private var lastPercent = 0
    /**
     * Starts at -1 so that a first reading of 0 percent still reaches listeners.
     */
    private var lastProgress = -1
    /**
     * Written only in notifyStart, on the handler's thread, and reused for every later progress
     * and completion event.
     */
    var currentIndex = -1
        private set

    val pendingCount: Int get() = pendingPaths.size

    fun addListener(event: DownloadListener) {
        listeners.add(event)
    }

    open fun reset() {
        activePaths.clear()
        pendingPaths.clear()
        listeners.clear()
    }

    fun removeListener(event: DownloadListener) {
        listeners.remove(event)
    }

    fun enqueue(path: String, fileName: String) {
        if (activePaths.contains(path)) return
        activePaths.add(path)
        pendingPaths.add(path)
        startDownload(path, fileName)
    }

    abstract fun startDownload(path: String, fileName: String)

    fun cancel(path: String) {
        activePaths.remove(path)
        pendingPaths.remove(path)
        cancelDownload(path)
        // Reports the cancel as a completion with an empty localPath.
        onComplete(path, "", true)
    }

    abstract fun cancelDownload(path: String)

    fun cancelAll() {
        // Safe to loop over activePaths here because the removal in notifyComplete runs later,
        // inside the posted runnable, and not during this loop.
        for (path in activePaths) {
            onComplete(path, "", true)
        }
        stopTransfers()
    }

    abstract fun stopTransfers()

    protected fun onStart(path: String) {
        lastProgress = -1
        handler.post { notifyStart(path) }
    }

    protected fun onProgress(path: String, downloaded: Long, total: Long) {
        // Rounded percent, e.g. 512 of 2048 bytes gives 25.0f and then 25; a total of zero or less
        // gives 0. Repeated values are dropped below.
        val percent = if (total <= 0L) 0 else (downloaded * 100.0f / total).roundToInt()
        lastPercent = percent
        if (percent == lastProgress) return
        lastProgress = percent
        // Captured now because the posted block runs later, when currentIndex may already belong
        // to another path.
        val index = currentIndex
        handler.post { notifyProgress(path, index, downloaded, total, percent) }
    }

    protected fun onComplete(
        path: String,
        localPath: String,
        cancelled: Boolean = false,
        exception: Exception? = null,
    ) {
        handler.post { notifyComplete(path, localPath, cancelled, exception) }
    }

    private val handler = Handler()

    private fun notifyStart(path: String) {
        // Becomes -1 if the path was cancelled or reset before this posted call ran.
        currentIndex = pendingPaths.indexOf(path)
        for (listener in listeners) {
            listener.onDownloadStart(path, currentIndex)
        }
    }

    private fun notifyComplete(
        path: String,
        localPath: String,
        cancelled: Boolean,
        exception: Exception?,
    ) {
        // Removed before the loop, so remaining counts only downloads still outstanding after this
        // one.
        activePaths.remove(path)
        for (listener in listeners) {
            listener.onDownloadComplete(
                path,
                localPath,
                currentIndex,
                cancelled,
                exception,
                activePaths.size,
            )
        }
    }

    private fun notifyProgress(
        path: String,
        index: Int,
        downloaded: Long,
        total: Long,
        percent: Int,
    ) {
        for (listener in listeners) {
            listener.onDownloadProgress(path, index, downloaded, total, percent)
        }
    }
}
