package testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Turns the main looper, its clock moving [stepMs] a turn, until [done] holds or [timeoutMs] of
 * real time have passed (the app's delays and the stand-ins' answers come in meanwhile)
 */
fun runUntil(timeoutMs: Long = 10000, stepMs: Long = 20, sleepMs: Long = 20, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(sleepMs)
    }
    return done()
}
