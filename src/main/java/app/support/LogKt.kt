/*
 * Wrappers over android.util.Log using the tag "Wren->"; logInfo can also append timestamped lines
 * to a file on external storage when verbose is true.
 */
package app.support

import android.annotation.SuppressLint
import android.os.Environment
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat

/**
 * Compile-time constant; while it is false, the file-writing branch in logInfo never runs.
 */
const val verbose = false;
const val TAG = "Wren";

@SuppressLint("SimpleDateFormat")
val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

fun logException(exception: Exception) {
    val sw = StringWriter()
    exception.printStackTrace(PrintWriter(sw))
    val exceptionAsString = sw.toString()
    Log.d("Wren->", exception.toString())
}


fun logDebug(message: String) {
    Log.d("Wren->", message)
}

fun logError(message: String) {
    Log.e("Wren->", message)
}

/**
 * Emits the full trace, including causes, as one error entry.
 */
fun logStackTrace(throwable: Throwable) {
    val sw = StringWriter()
    sw.write(throwable.stackTraceToString())
    Log.e("Wren->", sw.buffer.toString())
}

fun logInfo(message: String) {
    Log.i("Wren->", message)
    if (verbose) {
        // Appends the timestamped message to a log file on external storage
        GlobalScope.launch {
            // File access runs on the IO dispatcher, and because it is launched in GlobalScope the
            // write is not tied to any lifecycle.
            withContext(Dispatchers.IO) {
                val f = File("${Environment.getExternalStorageDirectory().absolutePath}", "Wren.txt")
                if (!f.exists()) {
                    f.createNewFile()
                }
                // Each entry ends with CRLF and is encoded in the platform default charset.
                f.appendText("${dateFormat.format(System.currentTimeMillis())} $message\r\n", Charset.defaultCharset())
            }
        }
    }
}
