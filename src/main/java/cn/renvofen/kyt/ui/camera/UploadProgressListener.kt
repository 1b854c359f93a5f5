package cn.renvofen.kyt.ui.camera

import android.util.Log
import upload.RequestProgressListener

class UploadProgressListener : RequestProgressListener {
    /**
     * Only logs; isLast is recorded but changes nothing.
     */
    override fun onRequestProgress(writeSize: Long, length: Long, isLast: Boolean) {
        Log.d("123->", "UploadProgress writeSize=$writeSize  length=$length  done=$isLast")
    }
}
