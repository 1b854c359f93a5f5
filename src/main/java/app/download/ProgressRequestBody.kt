package app.download

import android.util.Log

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

class ProgressRequestBody(private val requestBody: RequestBody, private val callback: UploadProgressListener) : RequestBody() {

    private var bufferedSink: BufferedSink? = null

    var bodyLength = 0L

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        // The field holds the wrapped body's content length, not a live count. It is read once on
        // the first write.
        if (bodyLength == 0L) {
            bodyLength = requestBody.contentLength()
        }
        // The wrapping sink is built on every call, since a later call may bring a new sink.
        bufferedSink = ProgressForwardingSink(sink, bodyLength, callback).buffer()
        Log.d("123->", "ProgressRequestBodyWrapper writeTo")
        requestBody.writeTo(bufferedSink!!)
        // Pushes out buffered bytes so they reach the counting sink before writeTo returns.
        bufferedSink?.flush()
    }

    /**
     * OkHttp therefore sends no Content-Length header for this body.
     */
    override fun contentLength(): Long {
        // length is reported as unknown
        return -1L
    }
}
