package app.menu

import app.device.ProgressListener

/**
 * Wraps a ProgressListener and passes every progress call, including the done flag, straight
 * through to it.
 */
class ProgressCallbackForwarder(private val listener: ProgressListener): ProgressListener {
    override fun onRequestProgress(totalBytes: Long, remainingBytes: Long, done: Boolean) {
        listener.onRequestProgress(totalBytes, remainingBytes, done)
    }
}
