/*
 * Reads images and videos from the MediaStore content provider under a path prefix and turns each
 * row into a MediaItem. The three public query methods pick a content URI and a type code, then
 * share queryMedia. queryMedia builds the projection and selection for that type, runs one query
 * sorted newest added first, and walks the cursor. Rows without a file path are skipped, and the
 * cursor is closed in every case.
 */
package app.album

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

class MediaRepository(val context: Context) {

    fun queryAllMedia(path: String): List<MediaItem> {
        val externalUri = (MediaStore.Files.getContentUri("external"))
        return queryMedia(context, externalUri, path, TYPE_FILES)
    }

    /**
     * 查询图片
     */
    fun queryImages(path: String): List<MediaItem> {
        val externalUri = (MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        return queryMedia(context, externalUri, path, TYPE_IMAGE)
    }

    /**
     * 查询视频
     */
    fun queryVideos(path: String): List<MediaItem> {
        val externalUri =(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        return queryMedia(context, externalUri, path, TYPE_VIDEO)
    }


    /**
     * @param dir  数据存储路径    空字符串表示全路径
     * @param type  需要查询媒体的类型：[TYPE_FILES]、[TYPE_VIDEO]、[TYPE_IMAGE]
     */
    fun queryMedia(context: Context, uri: Uri, dir: String, type: Int): List<MediaItem> {
        // The files projection adds MEDIA_TYPE so rows can be told apart, the video projection
        // adds DURATION, and images need neither.
        val projection: Array<String>
        projection = when (type) {
            TYPE_FILES -> arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                // 文件大小
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MEDIA_TYPE
            )

            TYPE_VIDEO -> arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                // 文件大小
                MediaStore.Video.Media.SIZE
            )

            else -> arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE
            )
        }

        // The trailing % makes LIKE a prefix match: dir "/sdcard/DCIM" matches
        // "/sdcard/DCIM/a.jpg", and an empty dir matches every path.
        val selectionArgs =
            arrayOf("$dir%")  //此参数替换 selection 中的 ? 模板，加入 ?的具体内容。
        // The files table mixes media kinds, so its selection also limits media_type to images and
        // videos.
        val selection =
            if (type == TYPE_FILES) SELECTION_ALL_MEDIA else MediaStore.MediaColumns.DATA + " like ?"

        val cursor: Cursor? = context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            SORT_ORDER_DATE_DESC
        )
        if (cursor == null) return emptyList()
        val mediaItems = mutableListOf<MediaItem>()

        // Fixed for video and image queries; for the files table it is reset on each row from
        // MEDIA_TYPE.
        var isVideo = type == TYPE_VIDEO
        try {
            //取值下标
            // 文件ID
            val idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
            //文件路径
            val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            //添加时间
            val dateIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
            //文件名
            val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            // 媒体时长
            var duration = 0
            // 文件大小
            val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idIndex)
                // A missing display name falls back to the last path segment, so "/a/b/c.mp4"
                // gives "c.mp4".
                val path = cursor.getString(dataIndex) ?: continue
                //添加时间  秒级
                val date = cursor.getLong(dateIndex)
                val name = cursor.getString(nameIndex) ?: path.substringAfterLast('/')

                // 文件大小
                val length = cursor.getLong(sizeIndex)

                if (type == TYPE_FILES) isVideo =
                    cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                if (type == TYPE_VIDEO)
                    // Only the video projection has DURATION, so duration stays 0 for image and
                    // files queries.
                    duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION))

                // The item URI is the queried content URI with the row id appended, so id 42 gives
                // ".../42".
                val photoUri = ContentUris.withAppendedId(uri, id)

                // DATE_ADDED is in seconds, and multiplying by 1000 stores milliseconds:
                // 1700000000 becomes 1700000000000.
                mediaItems.add(
                    MediaItem(
                        photoUri, path,
                        name, length,
                        date * 1000, duration,
                        isVideo
                    )
                )
            }
        } catch (_: Exception) {

        } finally {
            // Close errors are swallowed, so the items gathered so far are still returned.
            try {
                cursor.close()
            } catch (_: Exception) {
            }
        }

        return mediaItems
    }

    /**
     * One media row, where date is in milliseconds and duration is 0 unless the item came from a
     * video query.
     */
    data class MediaItem(
        val uri: Uri,
        // 原文件路径
        val path: String,

        val name: String,
        // 文件大小
        val length: Long,
        /**
         * 添加时间   注意：毫秒
         */
        val date: Long,
        // 媒体时长
        val duration: Int,
        /**
         * 是否是视频资源
         */
        val isVideo: Boolean
    )
}
