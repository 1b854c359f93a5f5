package app.menu

/**
 * Groups numeric media type codes and two directory key strings in a companion object.
 */
class StorageConstants {
    companion object {
        const val TYPE_PHOTO = 1
        const val TYPE_VIDEO = 2

        const val TYPE_THUMB = 3
        const val TYPE_ALBUM = 4

        const val DIR_KEY = "dir"
        const val REARDIR_KEY = "reardir"
    }
}
