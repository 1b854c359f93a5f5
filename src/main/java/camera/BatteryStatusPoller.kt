/*
 * Reports a battery level to the callback over and over. start launches a coroutine that calls the
 * callback and then posts pollRunnable 5000 ms later, which calls start again. stop breaks this
 * loop by cancelling the current job and removing the pending runnable.
 */
package camera

import android.os.Handler
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BatteryStatusPoller(
    private val scope: CoroutineScope,
    private val callback: (Int) -> Unit
) {
    private val handler = Handler()
    /**
     * Runs on the handler's looper and begins the next round.
     */
    private val pollRunnable = Runnable { start() }
    private var job: Job? = null

    fun start() {
        Log.d("123->", "CameraBatteryStatus:running")
        job = scope.launch {
            reportLevel()
        }
    }

    fun stop() {
        Log.d("123->", "CameraBatteryStatus:stop")
        job?.cancel()
        handler.removeCallbacks(pollRunnable)
    }

    private suspend fun reportLevel() {
        // The reported level is fixed
        val level = 1
        Log.d("123->", "CameraBatteryStatus:level:" + level)
        callback(level)
        // Removing first leaves at most one scheduled round, even if start was called several
        // times.
        handler.removeCallbacks(pollRunnable)
        handler.postDelayed(pollRunnable, 5000L)
    }
}
