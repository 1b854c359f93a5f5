/*
 * Keyed callback plus its expiry flag and timeout runnable, which must be assigned before use.
 */
package app.device

internal class TimeoutCallback<T>(val key: String, val block: (T) -> Unit) {
  var timedOut: Boolean = false
  lateinit var timeOutRunnable: Runnable
}
