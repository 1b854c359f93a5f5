/*
 * Deletes a list of media paths, choosing local or device deletion for each path, and returns a
 * map from each path to whether its deletion succeeded.
 */
package app.ly

import android.util.Log
import java.io.File
import kotlin.coroutines.Continuation

private typealias DeleteMediaFilesContinuation = Continuation<Map<String, Boolean>?>

private suspend fun DeleteMediaFilesContinuation.invoke(paths: List<String>, lyCase: LyCase): Map<String, Boolean> {
    val results = mutableMapOf<String, Boolean>()
    for (path in paths) {
        // DCIM paths are deleted locally, the rest through the device protocol
        val isSuccess = if (path.contains("DCIM", ignoreCase = true)) {
            File(path).delete()
        } else {
            lyCase.protocol.deleteFile(path).success
        }
        // A repeated path is deleted again and keeps only its last outcome.
        results[path] = isSuccess
    }
    Log.d("123->", "删除文件结果：$results")
    return results
}
