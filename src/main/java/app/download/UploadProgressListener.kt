package app.download

/**
 * Receives bytes sent so far and the expected total.
 */
interface UploadProgressListener {

    fun onProgress(progress: Long, total: Long)

}
