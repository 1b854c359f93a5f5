/*
 * Process-wide logger that sends each message to Logcat when debugEnabled is set and, when
 * fileLogEnabled is set, appends a timestamped line to a text file in the cache directory of the
 * context given to init. File writes are queued on a shared three-thread executor, so the logging
 * calls themselves do no disk work. File names are logTag plus a suffix: _log_e for errors and
 * throwables, _log_i for info and warnings, _log_d for debug and exceptions, and _log or
 * _log_<tag> for tagged info. showLog reads one of those files off the main thread, then posts a
 * dialog whose buttons share a Base64 copy of it or delete it.
 */
package app.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * The object keeps the context from init for the life of the process, hence the lint suppression.
 */
@SuppressLint("StaticFieldLeak")
object Logger {
    /**
     * The getter builds a new SimpleDateFormat on each access, so the executor threads never share
     * one instance, which that class does not support.
     */
    @get:SuppressLint("SimpleDateFormat")
    val dateFormat: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Defaults before init: Logcat output on, file output off, tag "Abee".
     */
    var debugEnabled: Boolean = true
        private set
    var fileLogEnabled: Boolean = false
        private set
    var logTag:String="Abee"
        private set
    private var logContext:Context?=null;
    /**
     * With three worker threads, writes queued back to back may run at the same time, so lines in
     * a file are not guaranteed to follow call order.
     */
    val executor = ScheduledThreadPoolExecutor(3)

    /**
     * Must run before any file logging or showLog, since every file path is built from
     * logContext's cache directory and logTag; a new logTag sends later writes to different files.
     */
    fun init(context: Context,logTag:String,isFileLogEnable:Boolean,isDebugEnable:Boolean){
        fileLogEnabled=isFileLogEnable
        this.logTag=logTag
        debugEnabled=isDebugEnable
        logContext=context
    }

    fun logError(message: String) {

        if (debugEnabled) {
            Log.e(logTag + "->", message)
        }

        if (fileLogEnabled) {
            // The message is captured now, but its timestamp is taken only when the task runs on
            // the executor.
            executor.execute { appendErrorLog(message) }
        }
    }

    /**
     * stackTraceToString includes the cause chain; the text goes to Logcat at error level and into
     * the same _log_e file as logError.
     */
    fun logThrowable(throwable: Throwable) {
        val stringWriter = StringWriter()
        stringWriter.write(throwable.stackTraceToString())
        val stackTrace = stringWriter.buffer.toString()

        if (debugEnabled) {
            Log.e(logTag + "->", stackTrace)
        }

        if (fileLogEnabled) {
            executor.execute { appendErrorTrace(stackTrace) }
        }
    }

    /**
     * Unlike logThrowable, the trace goes to Logcat at debug level and into the _log_d file.
     */
    fun logException(exception: Exception) {
        val stringWriter = StringWriter()
        exception.printStackTrace(PrintWriter(stringWriter))
        val stackTrace = stringWriter.toString()
        if (debugEnabled) {
            Log.d(logTag + "->", stackTrace)
        }

        if (fileLogEnabled) {
            executor.execute { writeStackLog(stackTrace) }
        }
    }

    /**
     * Append error message to log file.
     *
     * @param msg the message to be logged
     */
    private fun appendErrorLog(msg: String) {
        // Each entry is "yyyy-MM-dd HH:mm:ss <msg>\r\n"; logError("boom") appends one line made of
        // the timestamp, a space, boom and CRLF.
        val file = File(logContext?.cacheDir?.absolutePath, "${logTag}_log_e.txt")
        if (!file.exists()) {
            file.createNewFile() //如果文件不存在，就创建该文件
        }
        val builder = StringBuilder(dateFormat.format(System.currentTimeMillis()))
        builder.append(" ").append(msg).append("\r\n")
        file.appendText(builder.toString(), Charset.defaultCharset())
    }

    fun logInfo(message: String) {

        if (debugEnabled) {
            Log.i(logTag + "->", message)
        }

        if (fileLogEnabled) {
            executor.execute { appendInfoLog(message) }
        }
    }

    /**
     * Warnings share the _log_i file with logInfo, so there they are told apart only by their
     * text.
     */
    fun logWarning(message: String) {

        if (debugEnabled) {
            Log.w(logTag + "->", message)
        }

        if (fileLogEnabled) {
            executor.execute { appendInfoLog(message) }
        }
    }

    /**
     * Same output as appendErrorLog; a multi-line stack trace gets one timestamp, on its first
     * line only.
     */
    private fun appendErrorTrace(msg: String) {
        val file = File(logContext?.cacheDir?.absolutePath, "${logTag}_log_e.txt")
        if (!file.exists()) {
            file.createNewFile() //如果文件不存在，就创建该文件
        }
        val builder = StringBuilder(dateFormat.format(System.currentTimeMillis()))
        builder.append(" ").append(msg).append("\r\n")
        file.appendText(builder.toString(), Charset.defaultCharset())
    }

    /**
     * Append info message to log file.
     *
     * @param msg the message to be logged
     */
    private fun appendInfoLog(msg: String) {
        val file = File(logContext?.cacheDir?.absolutePath, "${logTag}_log_i.txt")
        if (!file.exists()) {
            file.createNewFile()
        }
        val builder = StringBuilder(dateFormat.format(System.currentTimeMillis()))
        builder.append(" ").append(msg).append("\r\n")
        file.appendText(builder.toString(), Charset.defaultCharset())
    }

    /**
     * Default tag d shows the debug file; pass e or i for the error or info file, or an empty tag
     * for the untagged _log file. The context is the one the dialog is built on, so it must be
     * able to show an AlertDialog, such as an activity.
     */
    fun showLog(context: Context, tag: String = "d") {
        executor.execute { loadLogAndShow(tag, context) }
    }

    private fun loadLogAndShow(tag: String, context: Context) {
        val builder = StringBuilder()
        try {
            // Same path rule as writeTaggedLog, so any tag written there can be shown here.
            val file=if(tag.isEmpty()){File(logContext?.cacheDir?.absolutePath, "${logTag}_log.txt")}else{File(logContext?.cacheDir?.absolutePath, "${logTag}_log_$tag.txt")}
            // A missing file leaves the builder empty and the dialog still opens, with no text.
            if (file.exists()) {
                val input = FileInputStream(file)
                val isr = InputStreamReader(input, "UTF-8")
                val br = BufferedReader(isr)
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    // A separator goes before each line, so two stored lines a and b are shown as
                    // separator, a, separator, b, starting with an empty line.
                    builder.append(System.lineSeparator()).append(line)
                }
                br.close()
            }
        } catch (e: Exception) {
            // A read error is printed and whatever was read before it is still shown.
            e.printStackTrace()
        }
        // Reading happens on the executor, but the views and dialog must be created on the main
        // thread, hence the post.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post { showLogDialog(context, builder, tag) }
    }

    /**
     * Show information of exception message from log file.
     *
     * @param builder the message of log file
     * @param tag to get the tag of different log info
     */

    private fun showLogDialog(context: Context, builder: StringBuilder, tag: String) {
        // 创建一个FrameLayout布局
        val frameLayout = FrameLayout(context)
        frameLayout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // 创建一个NestedScrollView
        val nestedScrollView = NestedScrollView(context)
        // The text sits in a NestedScrollView so a long log scrolls inside the dialog.
        nestedScrollView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // 创建一个TextView
        val textView = TextView(context)
        textView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // 将TextView添加到NestedScrollView中
        nestedScrollView.addView(textView)

        // 将NestedScrollView添加到FrameLayout中
        frameLayout.addView(nestedScrollView)

        // 在TextView中显示内容
        textView.text = builder.toString()

        // 创建并显示弹窗
        AlertDialog.Builder(context)
            .setView(frameLayout) // 设置自定义的FrameLayout视图
            .setPositiveButton("分享") { dialog, which ->
                shareLogFile(tag, context, dialog, which)
            }
            .setNegativeButton("清除") { dialog, which ->
                clearLogFile(context, tag, dialog, which)
            }.show()
    }

    /**
     * Share the log file.
     *
     * @param tag the tag of information
     * @param context the context of application
     * @param dialog the dialog that was clicked
     * @param which the clicked button
     */
    private fun shareLogFile(tag: String, context: Context, dialog: DialogInterface, which: Int) {
        // Same path rule as loadLogAndShow; nothing is shared when the file is missing or empty.
        val log=if(tag.isEmpty()){File(logContext?.cacheDir?.absolutePath, "${logTag}_log.txt")}else{File(logContext?.cacheDir?.absolutePath, "${logTag}_log_$tag.txt")}
        if(log.exists() && log.length() > 0){
            val encodedLog = File(logContext?.cacheDir?.absolutePath,"${logTag}_log_share.txt")//Base64编码后的日志
            val text = log.readText()//原日志准备编码
            // The UTF-8 bytes are Base64 encoded; with Base64.DEFAULT the output is broken into
            // lines of 76 characters, so the shared file is multi-line.
            val b64 = Base64.encodeToString(text.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
            // An earlier share copy is overwritten rather than appended to, so after writeText it
            // holds only this encoding.
            if (encodedLog.exists()) { //如果文件存在
                try {
                    val fw = FileWriter(encodedLog) //以写方式打开该文件
                    fw.write("") //清空文件记录
                    fw.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } else {
                encodedLog.createNewFile()
            }
            encodedLog.writeText(b64)

            val fileIntent = Intent(Intent.ACTION_SEND)
            // From API 24 a file Uri may not leave the app, so a content Uri comes from a
            // FileProvider whose authority must be declared as the package name plus
            // .logfile.fileprovider and whose paths must cover the cache directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val uri = FileProvider.getUriForFile(
                    context, context.applicationInfo.packageName + ".logfile.fileprovider", encodedLog)
                fileIntent.putExtra(Intent.EXTRA_STREAM, uri)
                fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                fileIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(encodedLog))
            }
            fileIntent.type = "text/plain" //分享的数据类型，也可以是别的
            // Assigning flags wipes the read grant added above, which is why it is added again on
            // the next line; NEW_TASK lets startActivity work from a non-activity context.
            fileIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val chooser = Intent.createChooser(fileIntent, "Share File")
            context.startActivity(chooser) //调用分享
        }
    }

    /**
     * Clear the log file.
     *
     * @param tag the tag of information
     * @param context the context of application
     * @param dialog the dialog that was clicked
     * @param which the clicked button
     */
    private fun clearLogFile(context: Context, tag: String, dialog: DialogInterface, which: Int) {
        // Looks under the passed context's cacheDir rather than logContext's; after deletion, the
        // next write to that tag creates the file again.
        val file = if (tag.isEmpty()) File(context.cacheDir.absolutePath, "${logTag}_log.txt") else File(context.cacheDir.absolutePath, "${logTag}_log_$tag.txt")
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Log the debug message.
     *
     * @param message the message to be logged
     */
    fun logDebug(message: String, isInstant: Boolean = false) {
        if (debugEnabled) {
            Log.d(logTag+"->", message)
        }
        // isInstant only picks between writeDebugLog and writeDebugLogSafe, which append the same
        // line to _log_d; either way the write is queued on the executor.
        if (isInstant && fileLogEnabled) {
            executor.execute { writeDebugLog(message) }
        } else if (fileLogEnabled) {
            executor.execute { writeDebugLogSafe(message) }
        }
    }

    /**
     * The tag only chooses the file; Logcat gets the message under logTag at info level.
     */
    fun logInfoWithTag(message:String,tag: String = "") {
        if (debugEnabled) {
            Log.i(logTag+"->", message)
        }

        if (fileLogEnabled) {
            executor.execute { writeTaggedLog(tag, message) }
        }
    }

    /**
     * write just the msg into a tag file
     *
     * @param tag the tag of information
     * @param msg the message to be logged
     */
     private fun writeTaggedLog(tag: String, msg: String) {
         // An empty tag writes _log.txt; tag i, e or d lands in the same file as logInfo, logError
         // or logDebug.
         val file = if (tag.isEmpty()) {
             File(logContext?.cacheDir?.absolutePath, "${logTag}_log.txt")
         } else {
             File(logContext?.cacheDir?.absolutePath, "${logTag}_log_$tag.txt")
         }
         if (!file.exists()) {
             file.createNewFile()
         }
         val builder = StringBuilder(dateFormat.format(System.currentTimeMillis()))
         builder.append(" ").append(msg).append("\r\n")
         file.appendText(builder.toString(), Charset.defaultCharset())
    }

    /**
     * write just the stacktrace into d file
     *
     * @param msg the message to be logged
     */
    private fun writeStackLog(msg: String) {
        // Unlike the append helpers above, I/O failures here are caught and printed instead of
        // ending the executor task with an exception.
        try {
            val file = File(logContext?.cacheDir?.absolutePath, "${logTag}_log_d.txt")
            if (!file.exists()) {
                file.createNewFile()
            }
            val builder = StringBuilder(dateFormat.format(System.currentTimeMillis()))
            builder.append(" ").append(msg).append("\r\n")
            file.appendText(builder.toString(), Charset.defaultCharset())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * write just the msg into d file
     *
     * @param msg the message to be logged
     */
    private fun writeDebugLog(msg: String) {
        try {
            val file = File(logContext?.cacheDir?.absolutePath, "${logTag}_log_d.txt")
            if (!file.exists()) {
                file.createNewFile()
            }
            val builder = StringBuilder(dateFormat.format(System.currentTimeMillis()))
            builder.append(" ").append(msg).append("\r\n")
            file.appendText(builder.toString(), Charset.defaultCharset())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun writeDebugLogSafe(msg: String) {
        try {
            val file = File(logContext?.cacheDir?.absolutePath, "${logTag}_log_d.txt")
            if (!file.exists()) {
                file.createNewFile()
            }
            val builder = StringBuilder(dateFormat.format(System.currentTimeMillis()))
            builder.append(" ").append(msg).append("\r\n")
            file.appendText(builder.toString(), Charset.defaultCharset())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
