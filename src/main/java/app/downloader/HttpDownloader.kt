/*
 * Downloads files over HTTP one at a time into saveDirectory and reports start, progress and
 * completion through the inherited onStart, onProgress and onComplete hooks. startDownload
 * enqueues an OkHttp call for each URL, plus a matching NMEA track call when GPS saving is on, and
 * records each call and its target name in pendingCalls. onResponse sends the body to
 * saveGpsStream for NMEA names and to readStream for everything else. readStream writes a
 * temporary .mp4 file, then either renames it into place or, for names with a "<timestamp>|"
 * prefix, extracts GPS points to the cache directory and hands the file to an FFmpeg task whose
 * listener finishes the download.
 */
package app.downloader

import android.content.Context
import android.media.MediaScannerConnection
import android.util.Log
import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsInfo
import ffmpeg.FFmpegAsyncTask
import ffmpeg.FFmpegCallback
import ffmpeg.FFmpegCommands
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Serves as its own OkHttp Callback, so every enqueued call, video or NMEA, ends in onFailure or
 * onResponse; context is used only for media scanning in writeGpsInfo.
 */
class HttpDownloader(
    private val saveDirectory: File,
    private val saveGpsDirectory: File? = null,
    private val hasGpsData: Boolean = false,
    private val cacheDirectory: File? = null,
    private val context: Context
) : AbstractDownloader(), Callback {

    /**
     * Holds the FFmpeg task most recently started by readStream; each stamped download overwrites
     * it, so it refers only to the latest one.
     */
    var callback: FFmpegAsyncTask? = null

    /**
     * Renders epoch milliseconds as a UTC timestamp, e.g. 0 becomes 19700101T000000.000Z, which
     * readStream passes to FFmpegCommands.buildCommand.
     */
    fun formatTimestamp(time: Long): String {
        val dateFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US)
        // 设置时区为 UTC（Z 表示 Zulu，即格林威治标准时间）
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(Date(time))
    }

    /**
     * A path ending in .g that contains dcim in any case maps to its last segment inside
     * cacheDirectory, e.g. /x/DCIM/a.g becomes <cache>/a.g; any other path is used unchanged.
     */
    fun getLocalGpsGFile(path: String): File {
        return if (path.endsWith(".g") && path.contains("dcim", ignoreCase = true)) {
            val name = path.split("/").last()
            File(cacheDirectory, name)
        } else {
            File(path)
        }
    }

    /**
     * With maxRequests = 1 only one call runs at a time, so a video and its NMEA track download
     * one after the other while later calls wait in the queue.
     */
    private var okhttpClient: OkHttpClient = OkHttpClient.Builder()
        .dispatcher(Dispatcher().apply { maxRequests = 1 })
        .build()

    /**
     * Keyed by request URL and holding the call plus the name to save under; entries leave only
     * through cancelDownload, stopTransfers or reset, so a missing entry is read as a cancelled
     * download.
     */
    private val pendingCalls = ConcurrentHashMap<String, Pair<Call, String>>()

    private fun readStream(
        path: String,
        fileName: String,
        inputStream: InputStream,
        totalLength: Long
    ) {
        onStart(path)
        val buffer = ByteArray(1024 * 500)
        var read: Int
        var downloaded = 0L
        var outputStream: OutputStream? = null
        var filePath = ""
        // A file name of the form "<timestamp>|<name>" marks a video whose timestamp is applied with FFmpeg afterwards
        val file =
            if (fileName.contains("|"))
                // e.g. 123|clip.mp4 is first written to saveDirectory/clip.mp4.mp4, since
                // getVideoFile appends .mp4.
                getVideoFile(fileName.split("|")[1])
            else
                getVideoFile(fileName)

        var writeException: Exception? = null
        try {
            // The first read happens before the output file is opened; totalLength is passed on as
            // given, which OkHttp reports as -1 when the length is unknown.
            read = inputStream.read(buffer)
            outputStream = BufferedOutputStream(FileOutputStream(file))
            while (read > 0) {
                downloaded += read
                outputStream.write(buffer, 0, read)
                onProgress(path, downloaded, totalLength)
                read = inputStream.read(buffer)
            }
        } catch (e: Exception) {
            writeException = e
        } finally {
            try {
                outputStream?.close()
            } catch (_: Exception) {
            }
            // Checked after the stream ends, so a download removed by cancelDownload is reported
            // with isCancel true.
            val isCancel = pendingCalls[path] == null
            if (writeException != null) {
                // A failed write drops the partial temporary file, and onComplete below reports
                // the error.
                file.delete()
            } else {
                if (fileName.contains("|")) {
                    // The part before | is read as epoch milliseconds and must be numeric for
                    // toLong to succeed.
                    var time = formatTimestamp(fileName.split("|")[0].toLong())
                    filePath = File(saveDirectory, fileName.split("|")[1]).absolutePath

                    val oldFilePath = file.absolutePath

                    // GPSParser reads a copy named copy<name> in saveDirectory, overwriting any
                    // earlier one, so the file FFmpeg will read is left untouched; the copy is
                    // deleted right after.
                    val copyFile =
                        file.copyTo(File(saveDirectory, "copy" + fileName.split("|")[1]), true)
                    val gpsInfos = GPSParser.parse(copyFile.absolutePath)
                    if (gpsInfos != null) {
                        println("sgfhhjukfgsdh $filePath")

                        val name = filePath.split("/").last()
                        // GPS points go to <cache>/gps_<name>; a null parser result writes
                        // nothing.
                        val gpsOutputPath =
                            getLocalGpsGFile("${cacheDirectory?.absolutePath}/gps_$name").absolutePath
                        writeGpsInfo(gpsOutputPath, gpsInfos)
                    }
                    copyFile.delete()

                    // After a one-second delay FFmpeg reads the temporary file and writes the
                    // stamped video to filePath; completion is reported by the listener, not by
                    // this method.
                    GlobalScope.launch {
                        delay(1000)
                        // A fresh FFmpegAsyncTask replaces the field on every stamped download;
                        // this download's one is kept locally, since another may replace the field.
                        val stamp = FFmpegAsyncTask()
                        callback = stamp
                        stamp.setCallback(
                            ffmpegListener(
                                path,
                                file,
                                filePath,
                                fileName.split("|")[1],
                                isCancel,
                                writeException
                            )
                        )

                        val command = FFmpegCommands.buildCommand(
                            time,
                            oldFilePath,
                            filePath
                        )
                        stamp.execute(command)
                    }

                } else {
                    filePath = moveToSaveDirectory(file, fileName).absolutePath
                }
            }
            println("sdhufgsyudfgsbd $writeException")
            // Only failed and unstamped downloads complete here; stamped ones complete from
            // ffmpegListener, so onComplete fires once either way.
            if (writeException != null || !fileName.contains("|"))
                onComplete(path, filePath, isCancel, writeException)
        }
    }

    /**
     * Writes an NMEA track into saveGpsDirectory under its own name with no progress or completion
     * callbacks; read errors are swallowed and the bytes written so far are kept.
     */
    private fun saveGpsStream(
        url: String,
        fileName: String,
        inputStream: InputStream,
        contentLength: Long
    ) {

        val bytes = ByteArray(1024 * 500)
        var output: OutputStream? = null
        val file = File(saveGpsDirectory, fileName)
        try {
            var read = inputStream.read(bytes)
            output = BufferedOutputStream(FileOutputStream(file))
            while (read > 0) {
                output.write(bytes, 0, read)
                read = inputStream.read(bytes)
            }
        } catch (e: Exception) {
        } finally {
            try {
                output?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Renames the temporary file to saveDirectory/name, e.g. clip.mp4.mp4 becomes clip.mp4.
     */
    private fun moveToSaveDirectory(source: File, name: String): File {
        Log.d("123->", "saveDirectory=" + saveDirectory)
        val movedFile = File(saveDirectory, name)
        source.renameTo(movedFile)
        return movedFile
    }

    /**
     * Stores all points as one text joined by |, each rendered by toFormatString, then asks the
     * media scanner to index the file; an empty list writes nothing.
     */
    fun writeGpsInfo(path: String, gpsInfos: List<GpsInfo>) {
        if (gpsInfos.isEmpty()) return
        val gpsContent = gpsInfos.joinToString("|") { it.toFormatString() }
        try {
            File(path).writeText(gpsContent)
            MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun startDownload(
        path: String,
        fileName: String
    ) {
        val request = okhttp3.Request.Builder().url(path).build()
        val newCall = okhttpClient.newCall(request)
        pendingCalls[path] = newCall to fileName

        newCall.enqueue(this)
        // Also fetch the matching NMEA track
        if (saveGpsDirectory != null && hasGpsData) {
            val gpsUrl = path.replace(path.split(".").last(), "NMEA")
            val gpsName = gpsUrl.split("/").last()
            val urlGps = if (gpsUrl.contains("B-")) gpsUrl.replace("B-", "A-") else gpsUrl
            val newCall = okhttpClient.newCall(okhttp3.Request.Builder().url(urlGps).build())
            // Keyed by the rewritten URL, since that is the URL onResponse sees.
            pendingCalls[urlGps] = newCall to gpsName
            newCall.enqueue(this)
        }
    }

    override fun stopTransfers() {
        // Clearing the map before cancelling makes any stream still being read report isCancel
        // true.
        pendingCalls.clear()
        okhttpClient.dispatcher().cancelAll()
    }

    override fun cancelDownload(path: String) {
        val pair = pendingCalls.remove(path)
        pair?.first?.cancel()
    }

    override fun reset() {
        super.reset()
        pendingCalls.clear()
        okhttpClient.dispatcher().cancelAll()
    }

    override fun onFailure(call: Call, e: IOException) {
        val path = call.request().url().toString()
        // Any transport failure, including one for an NMEA call, is reported as a non-cancelled
        // completion carrying the IOException.
        onComplete(path, "", false, e)
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        val path = call.request().url().toString()
        // A missing entry, e.g. after cancelDownload, falls back to the last URL segment.
        var fileName = pendingCalls[path]?.second ?: ""
        if (fileName.isEmpty())
            fileName = File(path).name
        // The .NMEA suffix check is case-sensitive; unsuccessful or empty NMEA responses end
        // without any onComplete.
        val isGpsData = fileName.endsWith(".NMEA")
        println("==== isGpsData=$isGpsData  path=$path  fileName=$fileName")
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                val inputStream = body.byteStream()
                val totalLength = body.contentLength()
                if (isGpsData) {
                    saveGpsStream(path, fileName, inputStream, totalLength)
                } else {
                    readStream(path, fileName, inputStream, totalLength)
                }
            } else if (!isGpsData) {
                onComplete(path, "", false, Exception("body == null"))
            }
        } else if (!isGpsData) {
            onComplete(path, "", false, Exception("response.isSuccessful == false"))
        }
    }

    /**
     * On cancel or failure the partial FFmpeg output at finalPath is deleted and the unstamped
     * temporary file is renamed to finalName, which is that same path; on success the temporary
     * file is removed. Every branch reports finalPath with the isCancel and error captured in
     * readStream.
     */
    private fun ffmpegListener(
        path: String,
        tmpFile: File,
        finalPath: String,
        finalName: String,
        isCancel: Boolean = false,
        error: Exception? = null
    ): FFmpegCallback = object : FFmpegCallback {
        override fun onFFmpegCancel() {
            println("onFFmpegCancel")
            try {
                File(finalPath).delete()

                moveToSaveDirectory(
                    tmpFile,
                    finalName
                )
                onComplete(path, finalPath, isCancel, error)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onFFmpegFailed(executeOutput: String?) {
            println("onFFmpegFailed  executeOutput=$executeOutput")
            try {
                File(
                    finalPath
                ).delete()

                moveToSaveDirectory(
                    tmpFile,
                    finalName
                )
                onComplete(path, finalPath, isCancel, error)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onFFmpegProgress(progress: Int?) {
            // FFmpeg progress is only logged and never forwarded to onProgress.
            println("onFFmpegProgress  progress=$progress")
        }

        override fun onFFmpegStart() {
            println("onFFmpegStart ")
        }

        override fun onFFmpegSucceed(executeOutput: String?) {
            println("=============  updateDateFormVideo onComplete ")
            tmpFile.delete()
            onComplete(path, finalPath, isCancel, error)
        }
    }

    private fun getVideoFile(name: String): File {
        // Names that already end in .mp4 get a doubled extension while downloading.
        return File(saveDirectory, "$name.mp4")
    }
}
