package app.menu

import app.device.ProgressListener
import app.download.UploadProgressListener

/**
 * Adapts an UploadProgressListener to ProgressListener, forwarding total and remaining bytes and
 * dropping the done flag.
 */
class ProgressCallbackAdapter(private val listener: UploadProgressListener): ProgressListener {
    override fun onRequestProgress(totalBytes: Long, remainingBytes: Long, done: Boolean) {
        listener.onProgress(totalBytes, remainingBytes)
    }
}
