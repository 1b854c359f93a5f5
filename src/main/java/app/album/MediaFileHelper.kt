/*
 * Keeps the app's media folders under the public DCIM directory and offers file helpers around
 * them: path lookup, existence checks, deletion with media rescans, moving, listing, copying into
 * MediaStore, URI lookup and system delete requests. init must run first, because it stores the
 * application context that scanMediaFiles and the cache methods read, and it caches the root
 * folder. The root and type folders are resolved lazily and cached in the nullable fields, so
 * later lookups skip the filesystem check. getNormDirectory, getEmrDirectory and getGpsDirectory
 * rebuild and recheck their path on every call instead. requestDeleteMedia routes the system
 * consent dialog through a headless fragment and suspends until its result arrives.
 */
package app.album

import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

object MediaFileHelper {

    const val MEDIA_DIRECTORY_NAME = "KYTCamera"
    const val NORM_DIRECTORY_NAME = "norm"
    const val PHOTO_DIRECTORY_NAME = "photo"
    const val EMR_DIRECTORY_NAME = "emr"
    const val GPS_DIRECTORY_NAME = "gps"

    /**
     * These type codes are what getTypeDirectory, existsInType and getTypeFilePath accept. Any
     * other value takes each method's fallback branch: the norm folder, false, or an empty string.
     */
    const val TYPE_NORM = 11
    const val TYPE_PHOTO = 22
    const val TYPE_EMR = 33

    /**
     * This is set only by init. Reading it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /**
     * These caches stay null until the matching folder is first resolved. After that they are
     * reused without checking that the folder still exists.
     */
    private var rootDir: File? = null
    private var normDir: File? = null
    private var photoDir: File? = null
    private var emrDir: File? = null



    /**
     * Storing the application context rather than an activity context keeps the object from
     * holding on to a short-lived screen.
     */
    fun init(application: Application){
        appContext = application
        getOrCreateRootDirectory()
    }
    fun isRootInitialized(): Boolean = rootDir != null

    fun getRootDirectory(): File {
        check(MEDIA_DIRECTORY_NAME.isNotEmpty()) { "mediaDirectoryName is empty" }
        // The path is cached even if mkdirs fails, because its boolean result is ignored, so
        // callers may get a folder that does not exist.
        if (rootDir == null) {
            val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            rootDir = File(dcimDir, MEDIA_DIRECTORY_NAME).apply {
                if (!exists()) mkdirs()
            }
        }
        return rootDir!!
    }

    fun getOrCreateRootDirectory(): File {
        check(MEDIA_DIRECTORY_NAME.isNotEmpty()) { "mediaDirectoryName is empty" }
        if (rootDir == null) {
            val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            rootDir = File(dcimDir, MEDIA_DIRECTORY_NAME).apply {
                if (!exists()) mkdirs()
            }
        }
        return rootDir!!
    }

    fun getTypeDirectory(type: Int): File {
        check(MEDIA_DIRECTORY_NAME.isNotEmpty()) { "mediaDirectoryName is empty" }

        return when (type) {
            TYPE_NORM -> {
                if (normDir == null) {
                    val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    normDir = File(File(dcimDir, MEDIA_DIRECTORY_NAME), NORM_DIRECTORY_NAME).apply {
                        if (!exists()) mkdirs()
                    }
                }
                normDir!!
            }
            TYPE_PHOTO -> {
                if (photoDir == null) {
                    val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    photoDir = File(File(dcimDir, MEDIA_DIRECTORY_NAME), PHOTO_DIRECTORY_NAME).apply {
                        if (!exists()) mkdirs()
                    }
                }
                photoDir!!
            }
            TYPE_EMR -> {
                if (emrDir == null) {
                    val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    emrDir = File(File(dcimDir, MEDIA_DIRECTORY_NAME), EMR_DIRECTORY_NAME).apply {
                        if (!exists()) mkdirs()
                    }
                }
                emrDir!!
            }
            else -> normDir!! // 默认返回norm目录
        }
    }

    /**
     * Unlike getTypeDirectory, this neither reads nor fills the normDir cache. It reaches the same
     * folder and checks the disk each time.
     */
    fun getNormDirectory(): File {
        val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val directory = File(File(dcimDir, MEDIA_DIRECTORY_NAME), NORM_DIRECTORY_NAME)

        if (!directory.exists()) {
            directory.mkdirs()
        }
        return directory
    }

    fun getEmrDirectory(): File {
        val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val directory = File(File(dcimDir, MEDIA_DIRECTORY_NAME), EMR_DIRECTORY_NAME)

        if (!directory.exists()) {
            directory.mkdirs()
        }
        return directory
    }

    /**
     * This creates the gps folder, along with any missing parents, before returning it.
     * saveToGallery depends on that.
     */
    fun getGpsDirectory(): File {
        val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val directory = File(File(dcimDir, MEDIA_DIRECTORY_NAME), GPS_DIRECTORY_NAME)

        if (!directory.exists()) {
            directory.mkdirs()
        }
        return directory
    }

    // 只确保媒体根目录存在，不创建 gps 子目录
    fun getGpsDirectoryUnchecked(): File {
        val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val mediaDir = File(dcimDir, MEDIA_DIRECTORY_NAME)

        if (!mediaDir.exists()) {
            mediaDir.mkdirs()
        }
        // The returned gps subfolder may not exist yet.
        return File(mediaDir, GPS_DIRECTORY_NAME)
    }

    /**
     * Only the last path segment of name is checked. For example, "/x/y/a.jpg" tests root/a.jpg.
     */
    fun existsInRoot(name: String): Boolean {
        if (rootDir == null)
            getOrCreateRootDirectory()
        val dir = rootDir
        return dir != null && File(dir, getFileName(name)).exists()
    }

    /**
     * This resolves the folder through getTypeDirectory, then strips name to its file name, as
     * existsInRoot does. An unknown type answers false, unlike getTypeDirectory, which falls back
     * to the norm folder.
     */
    fun existsInType(type: Int, name: String): Boolean {
        return when (type) {
            TYPE_NORM -> {
                if (normDir == null)
                    getTypeDirectory(type)
                val dir = normDir
                dir != null && File(dir, getFileName(name)).exists()
            }
            TYPE_PHOTO -> {
                if (photoDir == null)
                    getTypeDirectory(type)
                val dir = photoDir
                dir != null && File(dir, getFileName(name)).exists()
            }
            TYPE_EMR -> {
                if (emrDir == null)
                    getTypeDirectory(type)
                val dir = emrDir
                dir != null && File(dir, getFileName(name)).exists()
            }
            else -> false
        }
    }

    fun getRootFilePath(name: String): String {
        if (rootDir == null)
            getOrCreateRootDirectory()
        // name is not stripped here, so "sub/a.jpg" gives a path inside a subfolder of the root.
        return File(rootDir, name).absolutePath
    }

    fun getTypeFilePath(type: Int, name: String): String {
        return when (type) {
            TYPE_NORM -> {
                if (normDir == null)
                    getTypeDirectory(type)
                File(normDir, name).absolutePath
            }
            TYPE_PHOTO -> {
                if (photoDir == null)
                    getTypeDirectory(type)
                File(photoDir, name).absolutePath
            }
            TYPE_EMR -> {
                if (emrDir == null)
                    getTypeDirectory(type)
                File(emrDir, name).absolutePath
            }
            else -> {
                // An unknown type yields an empty string, so callers must check for it before
                // building a File from the result.
                return ""
            }
        }
    }

    fun deleteFiles(paths: List<String>) {
        for (filePath in paths) {
            val file = File(filePath)
            // A failed delete is ignored. The scan below still runs for every path, so MediaStore
            // can drop entries whose files are gone.
            file.delete()
        }
        scanMediaFiles(paths.toTypedArray())
    }

    fun deleteFilesArray(paths: Array<String>) {
        for (filePath in paths) {
            val file = File(filePath)
            file.delete()
        }
        scanMediaFiles(paths)
    }

    /**
     * This splits only on File.separatorChar. "dir/clip.mp4" gives "clip.mp4", a name with no
     * separator comes back unchanged, and a trailing separator gives "".
     */
    fun getFileName(path: String): String {
        var idx: Int = path.lastIndexOf(File.separatorChar)
        return if (idx == -1)
            path
        else
            path.substring(idx+1)
    }

    /**
     * This depends on init having stored appContext. The null MIME types and null callback make it
     * fire-and-forget, so no completion is reported.
     */
    fun scanMediaFiles(files: Array<String>) {
        // 使用MediaScannerConnection通知系统文件变化
        MediaScannerConnection.scanFile(
            appContext,
            files,
            null,
            null
        )
    }




    fun getMimeType(file: File): String {
        // The extension is the text after the last dot, lowercased. "IMG.JPG" maps to image/jpeg,
        // and a file with no extension or an unlisted one maps to application/octet-stream.
        return when (file.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "mp4" -> "video/mp4"
            "mp3" -> "audio/mpeg"
            else -> "application/octet-stream"
        }
    }


    /**
     * 将媒体文件复制到系统媒体库
     *
     * @param context 上下文环境
     * @param filePath 源文件路径
     */
    fun saveToGallery(context: Context, filePath: String) {
        // If the source is missing, the method returns without any sign to the caller.
        val sourceFile = File(filePath)
        if (!sourceFile.exists()) {
            // 源文件不存在
            return
        }

        // 新建目标文件
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFile.name)
            put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(sourceFile))
        }

        // The row's DATA column names a path in the gps folder with the source's file name.
        // getGpsDirectory makes sure that folder exists first.
        val directory = getGpsDirectory()
        contentValues.put(MediaStore.MediaColumns.DATA, File(directory, sourceFile.name).absolutePath)

        // insert returns null when the row cannot be created, and then nothing is copied.
        val uri = context.contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues)

        uri?.let {
            // The bytes are copied through the content resolver stream, not written to the DATA
            // path directly. IOExceptions from reading or writing are not caught and reach the
            // caller.
            val outputStream = context.contentResolver.openOutputStream(it)
            outputStream?.use { out ->
                FileInputStream(sourceFile).use { input ->
                    // 将源文件内容复制到目标文件
                    input.copyTo(out)
                }
            }
        }
    }

    /**
     * java.nio.file needs API 26, hence the annotation.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun moveFile(sourcePath: String, destinationPath: String) {
        val source = Paths.get(sourcePath)
        val target = Paths.get(destinationPath)

        try {
            // REPLACE_EXISTING overwrites any file already at the target.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)

            println("文件移动成功")
        } catch (e: IOException) {
            println("文件移动失败: ${e.message}")
        }
    }

    fun renameFile(sourcePath: String, destinationPath: String) {
        val oldFile = File(sourcePath)
        val newFile = File(destinationPath)

        try {
            // renameTo reports most failures by returning false rather than throwing, and that
            // result is only printed, not returned.
            val result = oldFile.renameTo(newFile)

            if (result) {
                println("文件已成功移动到 ${newFile.path}")
            } else {
                println("移动文件失败")
            }
        } catch (e: Exception) {
            println("移动文件时出错: ${e.message}")
        }
    }

    fun listFilePaths(directoryPath: String): List<String> {
        val directory = File(directoryPath)

        // 确保提供的路径是一个有效的目录
        if (!directory.exists() || !directory.isDirectory) {
            // A missing path or a plain file throws. An empty folder gives an empty list.
            throw IllegalArgumentException("指定的路径无效或不是一个目录: $directoryPath")
        }

        // 递归遍历目录并收集文件路径
        return directory.walk().filter { it.isFile }.map { it.absolutePath }.toList()
    }

    /**
     * 获取 app 缓存目录
     */
    fun getCacheDirectory(): File {
        // externalCacheDir is null when external storage is unavailable, so the internal cache is
        // used then.
        val cacheDir = appContext.externalCacheDir ?: appContext.cacheDir
        return cacheDir
    }

    // 获取并确保缩略图缓存目录存在 (专门用于缓存缩略图)
    fun getThumbCacheDirectory(): File {
        val cacheDir = getCacheDirectory()
        val thumbCacheDir = File(cacheDir, "ThumbCache") // 设定自定义目录名
        // The mkdirs result is ignored, so the folder may still be missing if creation fails.
        if (!thumbCacheDir.exists()) {
            thumbCacheDir.mkdirs()
        }
        return thumbCacheDir
    }

    /**
     * 通过文件路径获取 URI
     */
    fun getFileUri(context: Context, filePath: String): Uri? {
        val file = File(filePath)
        // A missing file gives null before either lookup is tried.
        if (!file.exists()) return null

        // 1. 尝试通过 MediaStore 获取 content:// Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the video collection is queried, so images and other files are never found here
            // and fall through to FileProvider.
            val mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Video.Media._ID)
            val selection = "${MediaStore.Video.Media.DATA} = ?"
            val selectionArgs = arrayOf(filePath)

            context.contentResolver.query(mediaUri, projection, selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                    return ContentUris.withAppendedId(mediaUri, id)
                }
            }
        }

        // 2. 如果是 Android 9 及以下，或 MediaStore 中没记录，使用 FileProvider
        return try {
            // FileProvider throws when the authority does not match a provider declared in the
            // manifest, or when the file lies outside its configured paths. Both cases end in null
            // below.
            FileProvider.getUriForFile(context,
                "cn.renvofen.kyt.fileProvider", file)
        } catch (e: Exception) {
            Log.e("FileUri", "获取 FileProvider Uri 失败: ${e.message}")
            null
        }
    }

    // 发起系统删除请求，适用于 Android 11 (API 30) 及以上
    @RequiresApi(Build.VERSION_CODES.R)
    suspend fun requestDeleteMedia(activity: FragmentActivity, uris: List<Uri>): Boolean {
        val fragmentManager = activity.supportFragmentManager
        // The headless fragment is looked up by tag and reused, so repeated requests share one
        // fragment and add no duplicates.
        var fragment = fragmentManager.findFragmentByTag(ActivityResultFragment.TAG) as? ActivityResultFragment
        if (fragment == null) {
            fragment = ActivityResultFragment()
            // commitNow attaches the fragment at once, which startIntentSenderForResult below
            // needs before it can launch.
            fragmentManager.beginTransaction().add(fragment, ActivityResultFragment.TAG).commitNow()
        }
        val deferred = CompletableDeferred<Boolean>()
        // The callback is set before launching so the result cannot arrive unhandled. Assigning it
        // replaces any callback left by an earlier call that is still waiting.
        fragment.resultCallback = { requestCode, resultCode, _ ->
            // requestCode 为删除请求所用的 18745，resultCode 为 Activity.RESULT_OK (-1) 表示用户同意删除
            val isSuccess = (resultCode == Activity.RESULT_OK && requestCode == ActivityResultFragment.REQUEST_CODE)
            deferred.complete(isSuccess)
        }
        try {
            val request = MediaStore.createDeleteRequest(activity.contentResolver, uris)
            fragment.startIntentSenderForResult(request.intentSender,
                ActivityResultFragment.REQUEST_CODE,
                null, 0, 0, 0,null)
        } catch (e: Exception) {
            e.printStackTrace()
            // The callback is cleared on failure so a later result cannot complete this abandoned
            // deferred.
            fragment.resultCallback = null
            return false
        }
        // This suspends until the fragment delivers the dialog's result. It answers true only if
        // the user approves this request code.
        return deferred.await()
    }
}
