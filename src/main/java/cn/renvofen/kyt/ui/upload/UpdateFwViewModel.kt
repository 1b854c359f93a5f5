/*
 * Runs a firmware upload batch. startUpdate stores the callback and copies the paths, then
 * updateFW reorders them and uploads each file in turn through case.uploadFirmware inside a
 * coroutine on scope. Progress, per-file completion and the final outcome are reported through
 * UpdateCallback. Files go strictly one after another with a 300 ms pause between them, and each
 * file's result is collected into a list that decides success at the end.
 */
package cn.renvofen.kyt.ui.upload

import android.content.Context
import android.util.Log

import androidx.lifecycle.LifecycleOwner

import app.core.Logger

import cn.renvofen.kyt.R

import base.BaseViewModel

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateFwViewModel(lifecycleOwner: LifecycleOwner, context: Context) : BaseViewModel(lifecycleOwner, context) {
    /**
     * Set only by startUpdate; because it is lateinit, calling updateFW directly before
     * startUpdate throws once a callback is reached.
     */
    private lateinit var event: UpdateCallback

    /**
     * Holds the paths of the latest startUpdate call and is cleared and refilled on each call.
     */
    val filePaths = mutableListOf<String>()
    fun startUpdate(event: UpdateCallback, paths: List<String>) {
        this.event = event
        filePaths.clear()
        filePaths.addAll(paths)
        updateFW(filePaths)
    }

     fun updateFW(files: List<String>) {
         scope.launch {
            // H600B files are uploaded first
            val filesList = mutableListOf<String>()
             // Each H600B path is inserted at index 0, so several of them end up in reverse of
             // their input order: [a, H600B_1, b, H600B_2] becomes [H600B_2, H600B_1, a, b].
             for (s in files) {
                 if (s.contains("H600B")) {
                     filesList.add(0, s)
                     continue
                 }
                 filesList.add(s)
             }
            try {
                Log.d("123->", "updateFW file size=${filesList.size}")
                Logger.logInfoWithTag("updateFW file size=${filesList.size}", "ota")
                val results = mutableListOf<Pair<Int, String>>()
                var uploadIndex = 0
                while (uploadIndex < filesList.size) {
                    Log.d("123->", "updateFW uploadIndex=$uploadIndex file=${filesList.get(uploadIndex)}")
                    Logger.logInfoWithTag("updateFW file=${filesList.get(uploadIndex)}", "ota")
                    // Each call gets the file, the total file count and its index. The lambda may
                    // fire many times per file with the bytes written so far and the total length.
                    val rs =
                        case.uploadFirmware(File(filesList[uploadIndex]), filesList.size, uploadIndex) { writeSize, length, done ->
                            Log.d("123->", "UploadProgress uploadIndex=$uploadIndex writeSize=$writeSize  length=$length  done=$done")
                            Logger.logInfoWithTag("UploadProgress writeSize=$writeSize  length=$length  done=$done", "ota")
                            // Callback calls are posted to the main dispatcher. A writeSize equal
                            // to length is treated as that file's completion, so 4096 of 4096 goes
                            // to onUploadComplete while 2048 of 4096 goes to onProgress.
                            scope.launch(Dispatchers.Main) {
                                if (writeSize == length) {
                                    event.onUploadComplete(writeSize, length, done)
                                } else {
                                    event.onProgress(writeSize, length, done)
                                }
                            }
                        }
                    results.add(rs)
                    Logger.logInfoWithTag("  updateFW  uploadIndex=${uploadIndex}  result=${rs} ", "ota")
                    delay(300)
                    uploadIndex++
                }
                // The batch counts as a success if any single file's result has first equal to 0.
                val isSuccess = results.any { it.first == 0 }
                if (isSuccess) {
                    scope.launch {
                        withContext(Dispatchers.Main) {
                            event.showMessage(R.string.text_update_success)
                            event.onFinished(true)
                        }
                    }
                } else {
                    event.showMessage(R.string.failed)
                    event.onFinished(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                event.showMessage(R.string.failed)
                event.onFinished(false)
            }

        }
    }
    /**
     * Receives the events meant for the UI; progress, completion and the success outcome are
     * delivered on the main dispatcher.
     */
    interface UpdateCallback {
        fun showMessage(resId: Int)
        fun onProgress(writeSize:Long,length:Long,done:Boolean)
        fun onUploadComplete(writeSize:Long,length:Long,done:Boolean)
        fun onFinished(success: Boolean)
    }
}
