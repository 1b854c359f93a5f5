/*
 * Wraps an okio sink and, after each write, tells the listener the running byte total and the
 * fixed expected length.
 */
package app.download

import java.io.IOException

import okio.Buffer
import okio.ForwardingSink
import okio.Sink

class ProgressForwardingSink(delegate: Sink, private val contentLength: Long, private val callback: UploadProgressListener) : ForwardingSink(delegate) {

    private var bytesWritten = 0L

    @Throws(IOException::class)
    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        // The count only grows after the delegate write returns, so a write that throws is not
        // counted.
        bytesWritten += byteCount
        callback.onProgress(bytesWritten, contentLength)
    }
}
