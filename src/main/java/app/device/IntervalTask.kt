/*
 * Calls task on the Handler's thread every interval milliseconds, passing it a countdown value.
 * stop sends a final 0 and cancels pending runs.
 */
package app.device

import android.os.Handler

class IntervalTask(
    private val task: (Int) -> Unit,
    private val interval: Long)
    : Runnable {
    private val handler = Handler()
    private var lastValue = -1
    private var remaining = 0
    private var running = false

    fun start(count: Int = -1) {
        lastValue = count
        running = count > 0
        if (running) remaining = count
        this.handler.postDelayed(this, interval)
    }

    fun stop() {
        remaining = 0
        task(remaining)
        running = false
        this.handler.removeCallbacksAndMessages(null)
    }

    override fun run() {
        // With start(3) the task receives 2, 1, 0 and then keeps receiving 0 until stop. Without a
        // count it repeats the unchanged remaining value.
        if (running) remaining--
        if (lastValue > 0 && remaining <= 0) {
            remaining = 0
        }
        task(remaining)
        // Clearing queued runs before posting again leaves exactly one pending run.
        this.handler.removeCallbacksAndMessages(null)
        this.handler.postDelayed(this, interval)
    }
}
