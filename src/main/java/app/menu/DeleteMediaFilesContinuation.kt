/*
 * Deletes each given path and returns a map from each path to whether its deletion succeeded, then
 * logs that map.
 */
package app.menu

import android.util.Log
import java.io.File

// 删除文件：路径含 DCIM 的本地文件直接删除，其余交给相机删除
internal class DeleteMediaFilesContinuation(
    private val paths: List<String>,
    private val mscase: MSCase,
) {
    suspend operator fun invoke() = mutableMapOf<String, Boolean>().also { out ->
        paths.forEach { path ->
            val res = if (path.contains("DCIM", true)) {
                // The DCIM check ignores case, so "dcim" paths are also deleted locally, and the
                // camera is asked to delete everything else.
                File(path).delete()
            } else {
                mscase.clientOf().deleteFile(path).isSuccess()
            }
            out[path] = res
        }
        Log.d("123->", "删除文件结果：${out}")
    }
}
