/*
 * Opens an image or video in an external viewer through ACTION_VIEW, granting the receiving app
 * read access. On Android N and newer, the path is first resolved to a MediaStore content URI.
 * Older versions use a plain file URI.
 */
package app.support

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File

object MediaUtils {

    /**
     * Looks up the row whose DATA column equals the path and builds a content URI from its _ID.
     * Any exception is swallowed and yields null, and the cursor is closed on every path.
     */
    private fun queryMediaUri(cr: ContentResolver, path: String): Uri? {
        var cursor: Cursor? = null;

        try {
            cursor = cr.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.Files.FileColumns._ID),
                "${MediaStore.Files.FileColumns.DATA}=?",
                arrayOf(path),
                null
            )

            // Only the first matching row is used; when there is no match, the function falls
            // through to return null.
            if(cursor?.moveToFirst() == true){
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                return MediaStore.Files.getContentUri("external", id.toLong())
            }

        } catch (e: Exception){

        } finally {
            cursor?.close()
        }

        return null;
    }

    fun getFileUri(context: Context, path: String): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N onward, passing a file URI to another app raises FileUriExposedException, so
            // a content URI is used instead.
            queryMediaUri(context.contentResolver, path)
        } else {
            Uri.fromFile(File(path))
        }
    }

    fun openMedia(context: Context, path: String, isVideo: Boolean) {
        val uri = getFileUri(context, path)

        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A null result from the lookup is set as the intent data unchanged.
        intent.setDataAndType(uri, if (isVideo) "video/*" else "image/*")
        context.startActivity(intent)
    }
}
