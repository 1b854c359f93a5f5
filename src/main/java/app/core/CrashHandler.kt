/*
 * Becomes the process-wide handler for uncaught exceptions: install saves the previous default
 * handler, and each crash is logged under Logger's tag, passed on to that saved handler, then ends
 * the process.
 */
package app.core

import android.app.Application
import android.content.Context
import android.os.Process
import android.util.Log
import java.io.FileNotFoundException

class CrashHandler : Thread.UncaughtExceptionHandler {


    var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private var appContext: Context? = null
    /**
     * 初始化
     */
    fun install(context: Application?) {
        appContext = context
        // Must be read before the replace on the next line, or the handler would forward crashes
        // to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {

        Log.e(Logger.logTag + "->", e.toString())
        try {
            Logger.logTag
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
        }

        defaultHandler?.uncaughtException(t, e)
        Process.killProcess(Process.myPid())
    }
}
