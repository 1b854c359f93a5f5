/*
 * Single-method callback reporting bytes read so far, total length and completion.
 */
package app.device

fun interface ProgressListener {
  fun onRequestProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}
