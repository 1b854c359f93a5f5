/*
 * Builds the local album for the photo, normal-video and emergency-video categories, deletes album
 * files together with their matching "gps_" companion files, and moves stray "gps_" files into the
 * GPS directory. loadAlbum waits half a second, then runs getMedias on the IO dispatcher, drops
 * "gps_" entries, relocates "gps_" files out of the normal and emergency directories, and hands
 * the list to the listener. Below Android 11 getMedias lists files straight from the type
 * directory; from Android 11 on it queries MediaRepository for that directory's path. delete works
 * on raw paths, while deleteItems goes through a MediaStore delete request and needs the context
 * to be a FragmentActivity.
 */
package cn.renvofen.kyt.ui.home.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import app.album.MediaRepository
import app.album.MediaFileHelper as MediaStorage
import app.album2.FileDelegate
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.kyt.R
import base.BaseViewModel
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalAlbumViewModel (
    lifecycleOwner: LifecycleOwner,
    context: Context,
) : BaseViewModel(lifecycleOwner, context),
    FileDelegate {


    //获取媒体文件
    private fun getMedias(id: Int): List<LocalMedia> {
        val mediaItems = mutableListOf<LocalMedia>()

        // Movie and emergency albums accept "mp4" or "ts" endings, and every other id accepts only
        // "jpg". Matching ignores case, so "clip.TS" counts as a video.
        val suffix = when (id) {
            R.string.cam_title_movie, R.string.cam_title_emr -> "mp4"
            else -> "jpg"
        }

        val altSuffix = when (id) {
            R.string.cam_title_movie, R.string.cam_title_emr -> "ts"
            else -> "jpg"
        }

        //文件夹类型编号
        val mediaType = when (id) {
            // Any id outside these three maps to -1, which is then passed to getTypeDirectory
            // unchanged.
            R.string.cam_title_photo -> MediaStorage.TYPE_PHOTO
            R.string.cam_title_movie -> MediaStorage.TYPE_NORM
            R.string.cam_title_emr -> MediaStorage.TYPE_EMR
            else -> -1
        }

        //Android11以下首先通过File遍历获取文件
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            //根据类型获取文件夹
            val directory = MediaStorage.getTypeDirectory(mediaType)
            // listFiles returns null when the directory is missing or unreadable, and the safe
            // call below then leaves the list empty.
            val files = directory.listFiles { _: File, name: String ->
                name.endsWith(suffix, true) || name.endsWith(altSuffix, true)
            }

            files?.forEach {
                mediaItems.add(
                    LocalMedia(
                        path = it.absolutePath,
                        time = it.lastModified(),
                        isEmrVideo = id == R.string.cam_title_emr
                    )
                )
            }

            // 按时间排序，最新在前
            if (mediaItems.size > 1) {
                // Newest first, so times 100, 300 and 200 come out as 300, 200, 100.
                mediaItems.sortByDescending { it.mediaItemTime }
            }

            return mediaItems
        }

        //Android11通过MediaStore获取文件
        val mediaRepository = MediaRepository(context)
        // From Android 11 on, the directory path only scopes the MediaStore queries, and no suffix
        // filter is applied on this path.
        val dir = MediaStorage.getTypeDirectory(mediaType).absolutePath

        val imageItems = mediaRepository.queryImages(dir)
        val videoItems = mediaRepository.queryVideos(dir)

        // Images and videos are both collected whatever the category, and the MediaStore uri is
        // kept so deleteItems can use it later.
        val result = (imageItems + videoItems).map {
            LocalMedia(
                path = it.path,
                time = it.date,
                isEmrVideo = id == R.string.cam_title_emr,
                uri = it.uri
            )
        }.toMutableList()
        if (result.size > 1) {
            result.sortByDescending {
                it.mediaItemTime
            }
        }

        return result
    }

    //删除file的文件
    override fun delete(
        path: List<String>,
        callback: FileDelegate.ResultListener
    ) {
        // The listener gets the same input list as both arguments once the delete call returns.
        MediaStorage.deleteFiles(path)

        callback.onFilesDeleted(path, path)

        val list = mutableListOf<String>()
        path.forEach {
            // The companion name is built from the last path segment, so "/x/norm/a.mp4" looks for
            // "gps_a.mp4" in the GPS directory. Only files that exist are deleted.
            val fileName = it.split('/').last()
            val gpsFile = File(MediaStorage.getGpsDirectory().absolutePath + "/gps_" + fileName)
            if (gpsFile.exists()) list.add(gpsFile.absolutePath)
        }
        MediaStorage.deleteFiles(list)
    }

    //删除file的文件
    @RequiresApi(Build.VERSION_CODES.R)
    override fun deleteItems(
        path: List<MediaItem>,
        callback: FileDelegate.ResultListener
    ) {

        scope.launch {
            // Items without a mediaUri are left out of the delete request, but their paths are
            // still reported if the request succeeds.
            var uris = path
                .filter { it.mediaUri != null }
                .map { it.mediaUri!! }

            val gpsUri = mutableListOf<Uri>()
            path.forEach {
                val gpsFile =
                    File(MediaStorage.getGpsDirectory().absolutePath + "/gps_" + it.mediaItemFileName)

                if (gpsFile.exists()) {
                    val gpsMediaUri =
                        MediaStorage.getFileUri(context, gpsFile.absolutePath)
                    gpsMediaUri?.let { gpsUri.add(it) }
                }
            }
            uris += gpsUri

            // The cast throws unless the context is a FragmentActivity. The listener is called
            // only when requestDeleteMedia returns true.
            val isDeleted = MediaStorage.requestDeleteMedia(context as FragmentActivity, uris)
            if (isDeleted) {
                val deletedPaths = path.map {
                    it.mediaItemPath
                }
                callback.onFilesDeleted(deletedPaths, deletedPaths)
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    fun getVideoCreationTime(videoPath: String): String? {
        // The retriever is released in the finally block on every path, including early returns
        // and exceptions.
        val metadataRetriever = MediaMetadataRetriever()
        try {
            metadataRetriever.setDataSource(videoPath)

            // 获取创建时间的字符串
            val dateString =
                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
            println("================== creationTime=" + dateString)


            return if (dateString != null) {
                // 格式化日期
                val inputFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.getDefault())
                inputFormat.timeZone = TimeZone.getTimeZone("UTC")
                val date = inputFormat.parse(dateString)
                val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                outputFormat.timeZone = TimeZone.getDefault()
                if (date != null) outputFormat.format(date) else null
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            metadataRetriever.release()
        }
    }




    override fun loadAlbum(
        id: Int,
        page: Int,
        callback: FileDelegate.ResultListener
    ) {
        scope.launch {
            delay(500)
            val mediaList = withContext(Dispatchers.IO) {
                // getMedias reads storage, so it runs on the IO dispatcher and control resumes in
                // scope afterwards.
                getMedias(id)
            }.filter { !it.mediaItemFileName.startsWith("gps_") }

            // The "gps_" files are moved after mediaList has been built, and mediaList has already
            // had those names filtered out.
            val normDirectory = MediaStorage.getNormDirectory().absolutePath
            val normFiles = MediaStorage.listFilePaths(normDirectory)
            for (path in normFiles) {
                val baseName = path.split("/").last()
                if (baseName.startsWith("gps_")) {
                    moveFile(path, MediaStorage.getGpsDirectory().absolutePath + "/" + baseName)
                }
            }

            val emrDir = MediaStorage.getEmrDirectory().absolutePath
            val emrFiles = MediaStorage.listFilePaths(emrDir)
            for (path in emrFiles) {
                val baseName = path.split("/").last()
                if (baseName.startsWith("gps_")) {
                    moveFile(path, MediaStorage.getGpsDirectory().absolutePath + "/" + baseName)
                }
            }


            // getMedias ignores paging, so the full list is delivered and page is only echoed back
            // to the listener.
            callback.onAlbumLoaded(mediaList, page)
        }
    }

    fun moveFile(sourcePath:String, destinationPath: String) {
        // From API 26 on, MediaStorage.moveFile is used, and older versions fall back to
        // renameFile.
        if (Build.VERSION.SDK_INT >= 26) MediaStorage.moveFile(sourcePath, destinationPath)
        else MediaStorage.renameFile(sourcePath, destinationPath)
    }
}
