/*
 * Uploads pending firmware files one by one through the model's caseOf(), then reports the
 * outcome. Files whose path contains H600B move to the front, each upload gets the total count and
 * its index, and a 300 ms pause follows each file. A result code of 0 on any file launches the
 * success report on the model's scope; otherwise, or on an exception, the loading indicator is
 * hidden and a failure message is shown.
 */
package cn.renvofen.kyt.ui.camera

import android.util.Log
import cn.renvofen.kyt.R
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.album.MediaFileHelper

suspend fun updateFwFiles(pendingFiles: List<String>, model: ControlViewModel) {
    // H600B 固件排在最前面
    val orderedFiles = ArrayList<String>()

    pendingFiles.forEach {
        // Inserting at 0 reverses the order among H600B files, so A then B become B then A.
        if (it.contains("H600B")) orderedFiles.add(0, it) else orderedFiles.add(it)
    }

    try {
        Log.d("123->", "updateFW file size=${orderedFiles.size}")

        val file = File(MediaFileHelper.getCacheDirectory(), "Log.txt")
        if (!file.exists()) file.createNewFile()

        val results = mutableListOf<Pair<Int, String>>()
        orderedFiles.forEachIndexed { i, s ->
            Log.d("123->", "updateFW file=$s")
            results.add(
                model.caseOf().uploadFirmware(
                    File(s),
                    orderedFiles.size,
                    i,
                    UploadProgressListener()
                )
            )
            delay(300)
        }

        // Success if any file's result code (first) is 0, even if others failed; an empty list
        // shows failure.
        when (results.any { it.first == 0 }) {
            true -> {
                model.scopeOf().launch { updateFw(model) }
            }

            else -> {
                model.eventOf().onShowLoading(false)
                model.eventOf().onShowMessage(R.string.failed)
            }
        }

    } catch (e: Exception) {
        e.printStackTrace()
        model.eventOf().onShowLoading(false)
        model
            .eventOf()
            .onShowMessage(R.string.failed)
    }
}
