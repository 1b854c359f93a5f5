/*
 * Checks the server for newer firmware and edog data files for each recorded model, and downloads
 * them into the media cache directory. onHandleIntent starts a coroutine on the IO scope. For each
 * model from ModeStore it fetches update info from FirmwareService and compares it with cached
 * files named prefix_version_model.ext. When needed it deletes outdated files and enqueues an
 * OkHttp request that carries the model, version and hash as headers. The service is its own
 * OkHttp callback: onResponse rebuilds the file name from those headers, streams the body into a
 * .tmp file and renames it, then onDownloadComplete checks the MD5 and removes other cached
 * versions.
 */
package cn.renvofen.kyt.app

import app.album.MediaFileHelper
import android.annotation.SuppressLint
import android.app.IntentService
import android.content.Intent
import android.util.Log
import app.core.Logger
import app.download.FirmwareFileBean
import app.download.md5
import app.firmware.FirmwareService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import mode.ModeStore
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Passed as the Callback to every enqueued call, so each download finishes in onResponse or
 * onFailure on OkHttp's threads rather than in the coroutine.
 */
class UploadService : IntentService("upload"), Callback {

    /**
     * A SupervisorJob keeps the scope usable after one launched coroutine fails; onHandleIntent
     * returns as soon as it has launched its work.
     */
    val job = SupervisorJob()
    val scope = CoroutineScope(Dispatchers.IO + job)
    private var client: OkHttpClient

    init {
        client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .dispatcher(Dispatcher().apply {
                // Queued calls to the same host wait for the previous one to finish, so several
                // models' downloads from one server run one after another.
                maxRequestsPerHost = 1
            })
            .build()
    }

    /**
     * Holds the normalized firmwareModel of the entry being checked in onHandleIntent, and is
     * compared with the version field of cached file names; each entry overwrites it.
     */
    private var updateTime = ""

    /**
     * For example, "fw_2-0_A1.bin" is written as "fw_2-0_A1.bin.tmp", which does not end with
     * "_A1.bin", so the cache scan in onHandleIntent does not match a partial download.
     */
    fun tempFileFor(name: String) = File(MediaFileHelper.getCacheDirectory(), name + ".tmp")

    private fun downloadToFile(
        url: String,
        fileName: String,
        stream: InputStream,
        length: Long,
        fileMD5: String?
    ) {
        // 500 KiB read buffer (512000 bytes).
        val buffer = ByteArray(1024 * 500)
        val file = tempFileFor(fileName)
        var s: OutputStream? = null
        var e: Exception? = null
        var len: Int
        try {
            // read returns -1 at end of stream, which ends the loop below.
            len = stream.read(buffer)
            s = BufferedOutputStream(FileOutputStream(file))
            while (len > 0) {
                s.write(buffer, 0, len)
                len = stream.read(buffer)
            }
        } catch (ex2: Exception) {

            // The error is kept instead of rethrown, so the finally block can close the stream,
            // clean up and report it.
            e = ex2
        } finally {
            if (s != null) {
                try {
                    s.close()
                } catch (ex: Exception) {
                }
            }
            // On failure the temp file is deleted and an empty path is reported with the
            // exception; on success the finished file is renamed before it is reported.
            if (e != null) {
                file.delete()
                onDownloadComplete(url, "", fileMD5 = fileMD5, e1 = e)
            } else {
                val realFile = moveToCacheDir(file, fileName)
                onDownloadComplete(url, realFile.absolutePath, fileMD5 = fileMD5)
            }
        }
    }

    /**
     * Renames the .tmp file within the same cache directory, so the file shows up under its final,
     * scanned name only after all bytes are written.
     */
    private fun moveToCacheDir(tempFile: File, fileName: String): File {
        val newFile = File(MediaFileHelper.getCacheDirectory(), fileName)
        tempFile.renameTo(newFile)
        return newFile
    }

    /**
     * Treats the receiver as seconds since the epoch (times 1000 for milliseconds) and formats it
     * as yyyyMMdd in the default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    fun Long.formatDate(): String {
        return SimpleDateFormat("yyyyMMdd").format(Date(this * 1000))
    }

    private fun onDownloadComplete(
        url: String,
        localPath: String?,
        isSuccess: Boolean = false,
        e1: Exception? = null,
        fileMD5: String?
    ) {
        // The MD5 is computed from the file on disk and compared with the firmwareHash request
        // header.
        val downloadFileMD5 = File(localPath).md5()
        Log.d(
            "123->",
            "UploadService localPath=${localPath} fileMD5=${fileMD5}  downloadFileMD5=${downloadFileMD5}"
        )
        Logger.logInfoWithTag("下载完成：localPath=${localPath} ", "edog")
        // The comparison ignores case. A null expected hash never equals the computed string, so
        // the file is deleted in that case too.
        if (downloadFileMD5.lowercase() != fileMD5?.lowercase()) {
            val file = File(localPath)
            file.delete()
            return
        }
        // This is reached only when the hashes matched and no error was passed.
        if (null == e1) {
            try {
                val file = File(localPath)
                val fileName = file.name
                // "fw_2-0_A1.bin" splits into ["fw", "2-0", "A1.bin"]; there are exactly three
                // parts only when neither version nor model contains "_".
                val split = fileName.split("_")
                if (split.size == 3) {
                    // Remove cached files of the same kind and model that carry another version
                    val listOfFile = MediaFileHelper.getCacheDirectory().listFiles()
                    var list: ArrayList<File>? = null
                    if (null != listOfFile) {
                        list = ArrayList()
                        var i = 0
                        while (i < listOfFile.size) {
                            val cachedFile = listOfFile[i]
                            val name = cachedFile.name
                            // With the example above, "fw_1-9_A1.bin" has the same prefix and
                            // "_A1.bin" suffix but lacks "2-0", so it is deleted; the new file
                            // itself contains "2-0" and is kept.
                            if (name.startsWith(split[0]) && name.endsWith("_" + split[2])&&!name.contains(split[1])) {
                                list.add(cachedFile)
                            }
                            i++
                        }
                    }
                    if (null != list && list.isNotEmpty()) {
                        for (item in list) {
                            item.delete()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }

    }

    /**
     * Only logs the failure. No retry happens, and no temp file exists yet because downloadToFile
     * is never reached.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.d("123->", "UploadService onFailure")
        Logger.logInfoWithTag("下载失败：e=${e}","ota")
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.d("123->", "UploadService  onHandleIntent")
        scope.launch {
            val dataList = ArrayList<Pair<String, FirmwareFileBean?>>()
            val eDogModeList = ModeStore.instance.getEDogeModes()
            Logger.logInfoWithTag("eDogeModeList：$eDogModeList", "ota")
            Logger.logInfoWithTag("检查更新EDog", "edog")
            Logger.logInfoWithTag("已记录机型：$eDogModeList", "edog")
            if (eDogModeList.isEmpty()) {
                Logger.logInfoWithTag("没有记录机型  无法检查更新", "edog")
            } else {
            for (mode in eDogModeList) {
                Logger.logInfoWithTag("已记录机型：$mode", "ota")
                val updateInfo = FirmwareService.instance.getUpdateInfo(mode)
                // Only entries whose URL is non-empty and does not contain "null" (ignoring case)
                // are queued.
                if (updateInfo.downloadUrl.isNotEmpty()&&!updateInfo.downloadUrl.contains("null",true)) {
                    dataList.add(mode to updateInfo)
                }
            }
            }
            Log.d("123->", "UploadService getUpdateInfo  dataList${dataList}")

            dataList.forEach { entry ->

                entry.second?.takeIf { it.id != -1 }?.apply {
                    // Underscores and spaces become hyphens so the value matches the version field
                    // that onResponse writes into file names; for example "2_0" becomes "2-0".
                    this@UploadService.updateTime=firmwareModel.replace("_","-").replace(" ","-")
                    val fileNameHead: String
                    val fileNameEnd: String
                    val curModel = entry.first
                    println("jsklaskdlasmjdk  ${entry.first}  ${entry.second}")
                    // Models ending in "_fw" map to firmware .bin files; all others map to edog
                    // .csv files.
                    if (curModel.endsWith("_fw")) {
                        fileNameHead = "fw"
                        fileNameEnd = ".bin"
                    } else {
                        fileNameHead = "edog"
                        fileNameEnd = ".csv"
                    }
                    var list: ArrayList<File>? = null
                    val listOfFile = MediaFileHelper.getCacheDirectory().listFiles()
                    if (null != listOfFile) {
                        list = ArrayList()
                        var i = 0
                        while (i < listOfFile.size) {
                            val localFile = listOfFile.get(i)
                            val name = localFile.name
                            // Matches cached files with the same prefix whose name ends with the
                            // model without its "_fw" suffix.
                            if (name.startsWith(fileNameHead) && name.endsWith("_" + curModel.replace("_fw","") + fileNameEnd)) {
                                list.add(localFile)
                            }
                            i++
                        }
                    }
                    // With no matching cached file, the download starts at once without a version
                    // check.
                    if (null == list || list.isEmpty()) {
                        try {
                            Log.d(
                                "123->",
                                "UploadService updateTime=${updateTime}  本地没有文件"
                            )
                            if (downloadUrl.isNotEmpty()&&!downloadUrl.contains("null")) {
                                println("jsklaskdlasmjdk  ${entry.second?.firmwareModel}  ${entry.first}")
                                // The raw firmwareModel is sent as updateTime, and onResponse
                                // normalizes it again; firmwareHash is used there for the MD5
                                // check.
                                val call = client.newCall(
                                    Request.Builder()
                                        .header("model", curModel)
                                        .header("updateTime", firmwareModel)
                                        .header("firmwareHash",firmwareHash)
                                        .url(downloadUrl).build()
                                )
                                call.enqueue(this@UploadService)
                            }
                        } catch (e: Exception) {
                            Logger.logWarning("UploadService  Exception=${e}")
                            Logger.logException(e)
                            e.printStackTrace()
                        }
                    } else {
                        // Only the first matching file is checked. For .bin the version text is
                        // compared as a string: "fw_1-9_A1.bin" gives "1-9" against "2-0", so the
                        // result is true. For .csv the version must parse as an integer:
                        // "edog_12_B.csv" against "13" gives true, while a non-numeric version
                        // such as "1-2" gives -1 and skips the download.
                        val hasNewVersion =
                            if (fileNameEnd.equals(".bin")) {
                                val left = list.get(0).name.split("_")[1]
                                left.isNotEmpty() && left != this@UploadService.updateTime
                            } else {
                                val localModel = list.get(0).name.split("_")[1].replace(fileNameEnd, "")
                                val localVersion = localModel.toIntOrNull() ?: -1
                                localVersion != -1 && localVersion.toString() != this@UploadService.updateTime
                            }
                        Log.d(
                            "123->",
                            "UploadService updateTime=${updateTime}  hasNewVersion=${hasNewVersion} "
                        )
                        Logger.logInfoWithTag("机型：$curModel  版本=$updateTime  是否需要下载=$hasNewVersion", "edog")
                        if (hasNewVersion) {
                            try {
                                if(downloadUrl.isNotEmpty()&&!downloadUrl.contains("null")) {
                                    // Old files are deleted before the request is enqueued. If the
                                    // download then fails, no cached file is left, so the next run
                                    // downloads again.
                                    list.forEach {
                                        it.delete()
                                    }
                                    //下载更新
                                    val call = client.newCall(
                                        Request.Builder()
                                            .header("model", curModel)
                                            .header("updateTime", firmwareModel)
                                            .header("firmwareHash", firmwareHash)
                                            .url(downloadUrl).build()
                                    )
                                    call.enqueue(this@UploadService)
                                }
                            } catch (e: Exception) {
                                Logger.logWarning("UploadService  Exception=${e}")
                                Logger.logException(e)
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }

    }



    override fun onResponse(call: Call, response: Response) {
        // The URL is passed along as the download's identifier; onDownloadComplete receives it but
        // does not use it in its checks.
        val path = call.request().url().toString()
        val model = call.request().header("model")
        // Underscores and spaces become hyphens so the version stays a single "_"-separated field.
        // For example, model "A1_fw" with version "2_0" gives "fw_2-0_A1.bin".
        var updateTime = call.request().header("updateTime")?.replace("_","-")?.replace(" ","-")
        val fileMd5= call.request().header("firmwareHash")
        Log.d("123->", "UploadService onResponse  path=$path")
        // A null model does not end with "_fw", so it gives a name such as "edog_2-0_null.csv".
        var fileName = if(model?.endsWith("_fw")==true) {
            "fw_${updateTime}_" + model.replace("_fw", "") + ".bin"
        } else {
            "edog_${updateTime}_" + model + ".csv"
        }
        if (fileName.isEmpty()) {
            fileName = File(path).name
        }
        // A failed status or a missing body is reported with an empty path and an exception, and
        // no file is written.
        if (response.isSuccessful) {
            val body = response.body()
            if (null != body) {
                val s = body.byteStream()
                // The body stream is read to its end inside downloadToFile, and the content length
                // is passed along with it.
                downloadToFile(
                    path,
                    fileName,
                    s,
                    body.contentLength(),
                    fileMd5
                )
            } else {
                onDownloadComplete(
                    path,
                    "",
                    e1 = Exception("body == null"),
                    fileMD5 = fileMd5
                )
            }
        } else {
            onDownloadComplete(
                path,
                "",
                e1 = Exception("response.isSuccessful == false"),
                fileMD5 = fileMd5
            )
        }
    }

}
