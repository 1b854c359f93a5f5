/*
 * Shared selection text, sort order and type codes for the media repository's MediaStore queries.
 */
package app.album

import android.provider.MediaStore

/**
 * 查询全部媒体表的条件 查询语句
 * [MediaStore.Files.FileColumns.MEDIA_TYPE]    1：图片、2：音频、3：视频、4：播放列表、0：其他
 */
const val SELECTION_ALL_MEDIA =
    "_data like ? AND (media_type=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} " +
            "OR media_type=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"
const val SORT_ORDER_DATE_DESC = "date_added desc"

/**
 * Type codes passed to queryMedia to pick its projection and selection.
 */
const val TYPE_FILES = 1
const val TYPE_VIDEO = 2
const val TYPE_IMAGE = 3
