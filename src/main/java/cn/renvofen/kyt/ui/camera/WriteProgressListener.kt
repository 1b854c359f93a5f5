/*
 * Write progress listener that only logs bytes written against the total length.
 */
package cn.renvofen.kyt.ui.camera

import android.util.Log
import app.download.UploadProgressListener

class WriteProgressListener : UploadProgressListener {
    override fun onProgress(writeSize: Long, length: Long) {
        Log.d("123->", "UpdatePreference writeSize=$writeSize  length=$length")
    }
}
