/*
 * Turns a file path into a URI that other apps can open and launches a viewer for it. On API 24
 * and later, the path is looked up in the external files table to get a content URI. Earlier
 * versions use a plain file URI.
 */
package app.album

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File

object MediaUriHelper {
    /**
     * Matches DATA exactly, takes the first row's id and builds a files content URI; returns null
     * when nothing matches or the query throws.
     */
    private fun queryUriForPath(cr: ContentResolver, path: String): Uri? {
        var cursor: Cursor? = null

        return try {
            cursor = cr.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.DATA}=?",
                arrayOf(path),
                null
            )
            if (cursor != null && cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                val uri = MediaStore.Files.getContentUri("external", id.toLong())
                return uri
            }
            null
        } catch (_: Exception) {
            null
        } finally {
            cursor?.close()
        }
    }

    // api24 及以上返回媒体库真实内容uri，之前返回文件uri
    fun getFileUri(context: Context, path: String): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val cr = context.contentResolver
            queryUriForPath(cr, path)
        } else {
            Uri.fromFile(File(path))
        }
    }

    fun viewMedia(context: Context, path: String, isVideo: Boolean) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val cr = context.contentResolver
            queryUriForPath(cr, path)
        } else {
            Uri.fromFile(File(path))
        }

        Intent(Intent.ACTION_VIEW).apply {
            // Grants the receiving app read access to the URI, and the wildcard MIME type is
            // chosen by isVideo.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setDataAndType(uri, if (isVideo) "video/*" else "image/*")
            context.startActivity(this)
        }
    }
}
