/*
 * Keeps one instance per process that prepares the album's local storage. start() runs the media
 * library initialisation once per instance. init() then asks for each download type directory and
 * the thumbnail cache directory, which is the disk work that belongs off the main thread.
 */
package app.core

import android.app.Application
import android.content.Context
import app.album.MediaFileHelper

/**
 * 相册的本地存储准备：start() 在主线程确认媒体库根目录已就绪，init() 在后台建好下载用的分类目录
 * （norm / photo / emr / gps）与缩略图缓存目录，下载前目录即已存在。
 */
class CoreService private constructor(private val appContext: Context) {

    @Volatile
    var isStarted = false
        private set

    fun start() {
        if (isStarted) return
        if (!MediaFileHelper.isRootInitialized()) {
            // The cast holds because the private constructor is only reached through getInstance,
            // which passes context.applicationContext.
            MediaFileHelper.init(appContext as Application)
        }
        isStarted = true
    }

    /** Touches the disk; call it off the main thread */
    fun init() {
        MediaFileHelper.getTypeDirectory(MediaFileHelper.TYPE_NORM)
        MediaFileHelper.getTypeDirectory(MediaFileHelper.TYPE_PHOTO)
        MediaFileHelper.getTypeDirectory(MediaFileHelper.TYPE_EMR)
        MediaFileHelper.getGpsDirectory()
        MediaFileHelper.getThumbCacheDirectory()
    }

    companion object {
        @Volatile
        private var instance: CoreService? = null

        /**
         * Double-checked locking: the second null check inside the lock stops two racing callers
         * from each building an instance. Only the first caller's context is kept, and later
         * contexts are ignored.
         */
        fun getInstance(context: Context): CoreService =
            instance ?: synchronized(this) {
                instance ?: CoreService(context.applicationContext).also { instance = it }
            }
    }
}
