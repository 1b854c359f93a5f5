/*
 * Repeats a task on the Handler's thread every interval ms, passing a counter that steps each tick
 * only when started with a non-negative time, and wraps to 0 at maxTime.
 */
package com.solnevo.camera.gpsparser

import android.os.Handler

class Timer(private val task: (Int) -> Unit, private val interval: Long) : Runnable {
    private var count = false
    val handler = Handler()

    private var time = 0
    private var maxTime = -1

    override fun run() {
        // With start(0, 3), ticks pass 1, 2, then 0.
        if (count) time++
        if (maxTime != -1 && time >= maxTime) time = 0
        task(time)
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(this, interval)
    }

    fun start(time: Int = -1, maxTime: Int = -1) {
        this.maxTime = maxTime
        count = time >= 0
        if (time >= 0) this.time = time
        handler.post(this)
    }

    fun stop() {
        this.time = 0
        task(this.time)
        count = false
        handler.removeCallbacksAndMessages(null)
    }
}
