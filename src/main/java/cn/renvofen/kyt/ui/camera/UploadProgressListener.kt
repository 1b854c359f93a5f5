/*
 * Upload progress listener that only logs bytes written, total length and whether the chunk is
 * last.
 */
package cn.renvofen.kyt.ui.camera

import android.util.Log
import app.device.ProgressListener

class UploadProgressListener : ProgressListener {
    override fun onRequestProgress(writeSize: Long, length: Long, isLast: Boolean) {
        Log.d("123->", "UploadProgress writeSize=$writeSize  length=$length  done=$isLast")
    }
}
