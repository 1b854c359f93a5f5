package app.device

import android.os.Handler
import android.os.Looper

/**
 * Runs blocks on the main thread through one Handler, created on the first post; cancelPending
 * drops all queued blocks and does nothing before any post.
 */
class MainThreadDispatcher {

    private var handler: Handler? = null

    fun post(block:()->Unit) {
        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
        }
        handler?.post(block)
    }

    fun cancelPending() {
        handler?.removeCallbacksAndMessages(null)
    }
}
