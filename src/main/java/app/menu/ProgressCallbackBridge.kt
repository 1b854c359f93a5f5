package app.menu

import app.device.ProgressListener
import app.download.UploadProgressListener

/**
 * Bridges ProgressListener calls to an UploadProgressListener, passing total and remaining bytes;
 * the done flag is not forwarded.
 */
class ProgressCallbackBridge(private val listener: UploadProgressListener): ProgressListener {
    override fun onRequestProgress(totalBytes: Long, remainingBytes: Long, done: Boolean) {
        listener.onProgress(totalBytes, remainingBytes)
    }
}
