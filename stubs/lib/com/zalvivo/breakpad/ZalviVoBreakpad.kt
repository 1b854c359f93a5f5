/*
 * Stand-in for the breakpad native crash capture library (a native .so, not served and not
 * runnable on the JVM). There is no native code here to crash, so it only keeps the listener and
 * formats crash reports to the log.
 */
package com.zalvivo.breakpad

import android.util.Log
import com.zalvivo.breakpad.data.CrashInfo

object ZalviVoBreakpad {
    private var listener: ((CrashInfo) -> Unit)? = null

    fun initBreakpad(listener: (CrashInfo) -> Unit) {
        this.listener = listener
    }

    fun formatPrint(tag: String, info: CrashInfo) {
        Log.e(tag, "${info.packName} ${info.crashTime} [${info.currentThread}]\n${info.crashStack}")
    }
}
