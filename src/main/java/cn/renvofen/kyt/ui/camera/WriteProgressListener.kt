package cn.renvofen.kyt.ui.camera

import android.util.Log
import transfer.WriteProgressCallback

class WriteProgressListener : WriteProgressCallback {
    /**
     * Only logs progress; no UI update happens here.
     */
    override fun onProgress(writeSize: Long, length: Long) {
        Log.d("123->", "UpdatePreference writeSize=$writeSize  length=$length")
    }
}
