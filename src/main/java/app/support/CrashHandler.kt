/*
 * Becomes the process-wide uncaught exception handler, forwarding each crash to the previously
 * installed handler and then killing the process.
 */
package app.support

import android.app.Application
import android.content.Context
import android.os.Process

class CrashHandler : Thread.UncaughtExceptionHandler {

    var defaultHandler: Thread.UncaughtExceptionHandler? = null;
    private var context: Context? = null;

    fun init(application: Application?) {
        context = application
        // Captured before replacement so the forward goes to the prior handler, not back to this
        // one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        defaultHandler?.uncaughtException(t, e)
        Process.killProcess(Process.myPid())
    }
}
