/*
 * Callback interface for reporting a native crash's package, stack, time and thread.
 */
package com.zalvivo.breakpad.callback

import androidx.annotation.Keep

@Keep
interface NativeCrashCallback {

    fun onCrash(packName: String, crashStack: String, crashTime: String, currentThread: String)
}
