/*
 * Sums the file sizes under the internal and external cache directories, then formats the total in
 * KB or MB, or clears those directories' contents.
 */
package app.device

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * 应用缓存（内部与外部缓存目录）的大小统计与清理
 */
object CacheUtils {
    fun getAppCaches(context: Context): String {
        val size = cacheDirs(context).sumOf { dir -> dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() } }
        // The unit switches at 1 MiB: 512000 bytes gives "500.0KB", and 2097152 bytes gives
        // "2.0MB".
        return if (size < 1024 * 1024) {
            String.format(Locale.US, "%.1fKB", size / 1024.0)
        } else {
            String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024.0))
        }
    }

    fun clear(context: Context) {
        // Deletes each entry inside a directory but keeps the cache directories themselves.
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    /**
     * The external cache directory can be null, for example without external storage, and
     * listOfNotNull drops it.
     */
    private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)
}
