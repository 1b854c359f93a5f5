/*
 * Keeps keyed callbacks that expire after a number of seconds: schedule stores one and arms its
 * timer on a Handler, take hands back the first live match and cancels its timer, and clear drops
 * everything.
 */
package app.device

import android.os.Handler

class TimeoutScheduler<T>(timeOut: Int) {
    /**
     * Seconds to milliseconds, so 5 becomes 5000.
     */
    private val timeoutMillis = timeOut * 1000L
    private val handler = Handler()
    private val callbacks = mutableListOf<TimeoutCallback<T>>()

    fun schedule(key: String, block: (T) -> Unit) {
        val cb = TimeoutCallback(key, block)
        cb.timeOutRunnable = Runnable {
            cb.timedOut = true
            callbacks.remove(cb)
        }
        handler.postDelayed(cb.timeOutRunnable, timeoutMillis)
        callbacks.add(cb)
    }

    fun take(key: String): ((T) -> Unit)? {
        // With duplicate keys, the earliest scheduled live callback is returned first.
        val cb = callbacks.find { it.key == key && !it.timedOut }
        if (cb == null) return null
        callbacks.remove(cb)
        handler.removeCallbacks(cb.timeOutRunnable)
        return cb.block
    }

    fun clear() {
        callbacks.clear()
        // Removes every message on this handler, including all pending expiry runnables.
        handler.removeCallbacksAndMessages(null)
    }
}
