/*
 * Uploads a file as a multipart/form-data POST with HttpURLConnection, streaming it in 4096-byte
 * chunks and reporting progress after each one. The outcome is delivered by completing the given
 * CompletableDeferred with the response body, a failure text with the status code and message, or
 * the exception text. The Boolean returned is that complete call's result, which is false if the
 * deferred was already completed. The call blocks its thread, and uploadFwFileResultWait can await
 * the text.
 */
package app.ly

import kotlinx.coroutines.CompletableDeferred

import app.device.ProgressListener

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

internal fun uploadFwFileTask(
    fileName: String,
    requestUrl: String,
    file: File,
    progressHandler: ProgressListener,
    result: CompletableDeferred<String>
):Boolean {
    val paramsMap: MutableMap<String, String> = HashMap()
    var response_msg = ""
    // The boundary ends in the current time formatted with milliseconds first, so uploads started
    // in different milliseconds get different boundaries.
    val boundary = "---------WebKitFormBoundary" + SimpleDateFormat("SSSssmmHHddMMyyyy").format(Date())

    val params = StringBuilder()
    paramsMap.takeIf { it.isNotEmpty() }?.apply {
        this.keys.forEach { key ->
            params.apply {
                append("--$boundary\r\n")
                append("Content-Disposition: form-data; name=\"$key\"\r\n")
                append("\r\n")
                append("${paramsMap[key]}\r\n")
            }
        }
    }
    // apply returns the same StringBuilder, so fBuilder is params with the file part's header,
    // field name "fileName", appended.
    val fBuilder = params.apply {
        append("--$boundary\r\n")
        append("Content-Disposition: form-data; name=\"fileName\"; filename=\"$fileName\"\r\n")
        append("Content-Type: application/octet-stream\r\n")
        append("\r\n")
    }

    var fr:InputStreamReader? = null
    var buffer:BufferedReader? = null
    var conn: HttpURLConnection? = null
    var os:OutputStream?=null
    var fs: FileInputStream?=null
    try{
        val headBytes = fBuilder.toString().toByteArray()
        // The leading CRLF ends the file data before the closing delimiter.
        val endBytes = "\r\n--$boundary--\r\n".toByteArray()
        val fileLength = file.length()
        val url= URL(requestUrl)
        println("上传文件： $url")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // The length must equal the bytes actually written; for example, a 200-byte header, a
        // 10000-byte file and a 40-byte end give 10240. toByteArray uses UTF-8, so non-ASCII file
        // names count by their encoded bytes.
        conn.setRequestProperty("Content-Length", (headBytes.size + fileLength + endBytes.size).toString())
        // doOutput must be set before outputStream is requested.
        conn.doOutput = true

        os = conn.outputStream
        fs = FileInputStream(file)
        os.write(headBytes)
        val bufferfs = ByteArray(4096)
        var progress = 0L
        var size: Int
        // read returns -1 at end of file, and only the size bytes actually read are written.
        while (fs.read(bufferfs).also { size = it } != -1) {
            os.write(bufferfs, 0, size)
            progress += size.toLong()
            println("progress   $progress")
            // Progress is the cumulative number of bytes sent, measured against the file length.
            progressHandler.onRequestProgress(progress, fileLength, true)
        }
        os.write(endBytes)
        // Reading responseCode finishes the request; only 200 counts as success, so any other
        // status goes to the failure branch.
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            var line: String? = null
            val sbr = StringBuilder()
            try {
                fr = InputStreamReader(conn.inputStream, "UTF-8")
                buffer = BufferedReader(fr)
                // readLine drops line breaks, so a multi-line body is joined without separators.
                while (buffer.readLine().also { line = it } != null) {
                    sbr.append(line)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            response_msg = sbr.toString()
            println("识别结果:$response_msg")
            return result.complete(response_msg)
        } else {
            val message = conn.responseMessage
            println("网络上传失败:"+conn.responseCode+"   message="+message)
            return result.complete("网络上传失败:"+conn.responseCode+"-"+message)
        }
    } catch (e:Exception){
        e.printStackTrace()
        return result.complete("error = $e")
    }finally {
        println("ashahduadhiahdadhu========  $buffer $fr $os $fs")
        try {
            buffer?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            fr?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            os?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            fs?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        conn?.disconnect()
    }

}
