/*
 * Each get() builds a fresh setup object on the application context, whose init() starts the mode
 * list store.
 */
package setup

import android.content.Context

/**
 * 应用启动时的初始化：ModeStore 的机型列表存储需要 Context
 */
class AppSetup private constructor(private val context: Context) {
    fun init() {
        mode.init(context)
    }

    companion object {
        fun get(context: Context) = AppSetup(context.applicationContext)
    }
}
