/*
 * Reruns a (count, flag) callback on a Handler every interval milliseconds, optionally
 * incrementing a counter capped at a limit; stop reports a zero count once and cancels pending
 * runs.
 */
package app.device

import android.os.Handler

class RepeatingTask(private val task: (Int, Boolean) -> Unit, private val interval: Long) : Runnable {
    /**
     * Handler() binds to the calling thread's Looper, so construction needs a thread that has one.
     */
    private val handler = Handler()
    private var limit: Int = -1
    private var count: Int = 0
    private var running = false
    private var notifyFlag = true

    val isRunning
        get() = running

    fun start(count: Int = -1, limit: Int = -1, notifyFlag: Boolean = true) {
        this.limit = limit
        this.notifyFlag = notifyFlag
        // A negative count keeps the counter frozen: run still fires but does not increment.
        running = count >= 0
        if (count >= 0) {
            this.count = count
        }
        handler.postDelayed(this, interval)
    }

    fun stop() {
        this.count = 0
        this.task(count, notifyFlag)
        running = false
        handler.removeCallbacksAndMessages(null)
    }

    override fun run() {
        // With limit 3 and counting on, the task sees 1, 2, 3, 3...; limit -1 means no cap.
        if (running) count++
        if (limit != -1 && this.count >= limit) {
            this.count = limit
        }
        task(count, notifyFlag)
        // Clearing first keeps a single pending run even if start was called again.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(this, interval)
    }
}
