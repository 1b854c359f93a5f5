/*
 * Backs the camera album screen by answering the album's delete, download, lookup and page-load
 * requests and reporting UI changes to one AlbumEventListener. Deletes and loads run as coroutines
 * on scope, call case, and return their results through FileDelegate callbacks. Downloads go to
 * the listener along with the caller's DownloadListener. setEventListener must be called before
 * any method that reads event, since event is lateinit and reading it earlier throws. currentDir
 * sets which directory page loads read from.
 */
package cn.renvofen.kyt.ui.camera.album

import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import app.album2.DownloadDelegate
import app.album2.DownloadInfo
import app.album2.FileDelegate
import base.BaseViewModel
import com.bumptech.glide.Glide
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.kyt.R
import app.downloader.DownloadProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.album.MediaFileHelper
import app.menu.CaseMode

class CameraAlbumViewModel(
    lifecycleOwner: LifecycleOwner,
    context: Context
) : BaseViewModel(lifecycleOwner, context), DownloadDelegate {

    interface AlbumEventListener {
        fun onModeChanged(mode: Int)
        fun onRefresh()
        fun onTransferFiles(path: List<DownloadInfo>, type: Int, callback: DownloadDelegate.DownloadListener)
        fun onFinished()
        fun onShowLoading(state: Boolean)
        fun onDeleted()
    }

    /**
     * Forwards a progress dialog's completion events to a DownloadListener and to a plain
     * completion lambda.
     */
    class DownloadCompletionHandler(
        private val callback: DownloadDelegate.DownloadListener,
        private val complete: ()->Unit
    ) : DownloadProgressDialog.CompletionListener {
        override fun onFilesScanned(path: List<String>) {
            // The scanned paths are passed as both arguments.
            callback.onDownloadFinished(path, path)
        }

        override fun onComplete() {
            complete()
        }
    }

    // 相册配置
    val settingTitles = intArrayOf(R.string.cam_setting_movie, R.string.cam_setting_photo)
    /**
     * Read once at construction and used only in the print in setEventListener.
     */
    private val lastMode: String = case.getModeValue()
    private lateinit var event: AlbumEventListener
    /**
     * Lets clearImageCache do its clearing at most once per instance.
     */
    private var needClearCache = true
    var currentDir = "dir" // 需要显示的目录，默认内置摄像头的“dir”
    var currentPath = "" //当前下载缓存文件路径

    fun setRearCamera(isRearCamera: Boolean) {
        //切换到后置摄像头目录并刷新
        currentDir = if (isRearCamera) "reardir" else "dir"
        event.onRefresh()
    }

    override fun delete(path: List<String>, callback: FileDelegate.ResultListener) {
        deleteRequest(path, callback)
    }

    override fun deleteItems(path: List<MediaItem>, callback: FileDelegate.ResultListener) {
    }

    override fun download(
        path: List<DownloadInfo>,
        cachePath: List<DownloadInfo>,
        type: Int,
        callback: DownloadDelegate.DownloadListener
    ) {
        // An empty list does nothing, so the callback is never invoked for it.
        if (path.any()) event.onTransferFiles(path, type, callback)
    }

    override fun getLocalPath(fileName: String, pageId: Int): String {
        // 按页面映射本地文件类型
        val type = when (pageId) {
            R.string.cam_title_movie -> MediaFileHelper.TYPE_NORM
            R.string.cam_title_photo -> MediaFileHelper.TYPE_PHOTO
            R.string.cam_title_emr -> MediaFileHelper.TYPE_EMR
            else -> -1
        }
        return MediaFileHelper.getTypeFilePath(type, fileName)
    }

    override fun isDownloaded(fileName: String, pageId: Int): Boolean {
        val type = when (pageId) {
            R.string.cam_title_movie -> MediaFileHelper.TYPE_NORM
            R.string.cam_title_photo -> MediaFileHelper.TYPE_PHOTO
            R.string.cam_title_emr -> MediaFileHelper.TYPE_EMR
            else -> -1
        }
        return MediaFileHelper.existsInType(type, fileName)
    }

    override fun loadAlbum(pageId: Int, pageIndex: Int, callback: FileDelegate.ResultListener) {
        loadAlbumRequest(pageId, pageIndex, callback)
    }

    suspend fun clearImageCache() {
        if (needClearCache) {
            Glide.get(context).clearDiskCache()
            withContext(Dispatchers.IO) {
                Glide.get(context).clearMemory()
            }
            // This is set only after both clears return, so a throwing call leaves the flag true
            // and a later call tries again.
            needClearCache = false
        }
    }

    /**
     * 删除文件请求
     */
    private fun deleteRequest(
        path: List<String>,
        callback: FileDelegate.ResultListener) {
        // An empty list only notifies onDeleted. No loading indicator is shown and the callback is
        // not called.
        if (!path.any()) {
            event.onDeleted()
            return
        }
        event.onShowLoading(true)
        scope.launch {
            delay(300)

            val stateMap = case.deleteFiles(path)

            // 筛选实际删除的文件。
            val deleted = stateMap.filter { it.value }.map { it.key }

            // Listener updates run on the main dispatcher. The callback then runs in scope's
            // context with both the requested list and the deleted list.
            withContext(Dispatchers.Main) {
                event.onDeleted()
                event.onShowLoading(false)
            }

            // 回调处理
            callback.onFilesDeleted(path, deleted)
        }
    }

    override fun release() {
        super.release()
    }

    fun destroy() {
        event.onShowLoading(true)
        // Loading stays visible while case switches to mode "1" and for 200 ms after that, and
        // then onFinished is sent.
        scope.launch {
            case.switchMode("1")
            delay(200)
            event.onShowLoading(false)
            event.onFinished()
        }
    }

    fun exitPlayBack(){
        scope.launch {
            case.applyMode(CaseMode.CASE_MODE_ALBUM_OUT)
        }
    }

    fun newCompleteWrapper(
        callback: DownloadDelegate.DownloadListener,
        complete: () -> Unit): DownloadCompletionHandler {
        return DownloadCompletionHandler(callback, complete)
    }

    fun setEventListener(event: AlbumEventListener) {
        this.event = event
        println("======lastMode:$lastMode")
    }

    private fun loadAlbumRequest(
        pageId: Int,
        pageIndex: Int,
        callback: FileDelegate.ResultListener
    ) {
        // For example, the photo page requests type 1. An unknown pageId throws here, before any
        // coroutine starts.
        val fileType = when (pageId) {
            R.string.cam_title_movie -> 2
            R.string.cam_title_photo -> 1
            R.string.cam_title_emr -> 3
            else -> throw IllegalArgumentException()
        }
        println("lksjdlkasjdlkajdalkdjka  加载")
        scope.launch {
            //获取文件
            val mediaFiles = case.getMediaFiles(fileType, pageIndex, currentDir)
            Log.d("123->", "getMediaFiles=$mediaFiles")

            callback.onAlbumLoaded(mediaFiles, pageIndex)
        }
    }
}
