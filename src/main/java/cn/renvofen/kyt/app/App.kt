/*
 * Process-wide Application: onCreate publishes itself as App.instance, creates an app-scoped
 * ViewModelStore, then sets up media helpers, a Glide video-frame decoder, AppSetup, logging and
 * the Kotlin and native crash handlers, in that order. Shared view models come from
 * getViewModelProvider, which reuses one lazily built factory. bindAppService binds AppService
 * asynchronously; the connection callback sets the companion flag bound and starts the heartbeat,
 * and onTerminate unbinds only while bound is set.
 */
package cn.renvofen.kyt.app

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.IBinder
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import app.album.MediaFileHelper
import app.core.CrashHandler
import app.core.ImageLoader
import app.core.Logger
import app.core.VideoFrameDecoder
import com.bumptech.glide.Glide
import com.zalvivo.breakpad.ZalviVoBreakpad
import com.zalvivo.breakpad.data.CrashInfo
import setup.AppSetup

class App : Application(), ViewModelStoreOwner {
    /**
     * Passed to initBreakpad; each native crash report is handed to formatPrint under the label
     * native crash->.
     */
    private object CrashListener : (CrashInfo) -> Unit {
        override fun invoke(info: CrashInfo) {
            logNativeCrash(info)
        }
        private fun logNativeCrash(crashInfo: CrashInfo) {
            ZalviVoBreakpad.formatPrint("native crash->", crashInfo)
        }

    }

    private lateinit var appService: AppService
    private var _viewModelFactory: ViewModelProvider.Factory? = null
    private lateinit var mAppViewModelStore: ViewModelStore
    /**
     * Built on the first call and cached in _viewModelFactory, so every provider shares one
     * factory instance.
     */
    fun getViewModelFactory(): ViewModelProvider.Factory =
        this._viewModelFactory ?: ViewModelProvider.AndroidViewModelFactory.getInstance(this).also(
            {this._viewModelFactory = it }
        )
    /**
     * A new provider per call, but all use this Application's store, so a view model of a given
     * class is one shared instance across activities.
     */
    fun getViewModelProvider() = ViewModelProvider(
        owner = this,
        factory = this.getViewModelFactory()
    )

    /**
     * Backed by a lateinit field set in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override val viewModelStore: ViewModelStore get() = this.mAppViewModelStore

    companion object{
        @JvmStatic
        lateinit var instance: App
        /**
         * Lives in the companion, so it is process-wide; it is true only between
         * onServiceConnected and a disconnect or unbind.
         */
        var bound: Boolean = false
    }
    // Defines callbacks for service binding, passed to bindService()
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            bound = true
            // The cast holds because AppService.onBind returns its LocalBinder and the service
            // runs in this process; startHeartbeat replaces any running timer, so a reconnect does
            // not stack heartbeats.
            val binder = service as AppService.LocalBinder
            appService = binder.getService()
            appService.startHeartbeat()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bound = false
        }
    }
    override fun getResources(): Resources {
        return super.getResources()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.fontScale != 1f) {
            resources
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * 反射获取cls的methodTags的静态方法，方法参数是args[] 不可少
     * packageName 包名
     * cls 类名
     */
    private fun callStaticMethod(packageName: String, cls: String, methodTags: String, vararg args: Any?): Any? {
        val clazz = "$packageName.$cls"
        var invoke: Any? = null
        try {
            val cls = Class.forName(clazz)
            val argsClazz = ArrayList<Class<*>?>()
            for (arg in args) {
                val argClass = when (arg) {
                    is Int -> Int::class.javaPrimitiveType
                    is Float -> Float::class.javaPrimitiveType
                    else -> arg?.javaClass
                }
                argsClazz += argClass
            }
            invoke = cls.getMethod(methodTags, *argsClazz.toTypedArray())
                .invoke(null, *args)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return invoke
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        mAppViewModelStore = ViewModelStore()

        MediaFileHelper.init(this)

        // 视频缩略图：Glide 读不出的 Uri 交给 VideoFrameDecoder 取帧
        Glide.get(this).let { it.registry.append(Uri::class.java, Bitmap::class.java, VideoFrameDecoder(this, it.bitmapPool)) }

        AppSetup.get(this).init()

        // 日志功能初始化
        Logger.init(
            context = this,
            logTag = "Abee",
            isDebugEnable = false,
            isFileLogEnable = false
        )

        // Kotlin 崩溃处理
        CrashHandler().install(this)

        // C++ 崩溃处理
        ZalviVoBreakpad.initBreakpad(CrashListener)
    }

    fun bindAppService() {
        Intent(this, AppService::class.java).also {
            // BIND_AUTO_CREATE creates the service if needed; binding completes later through
            // serviceConnection, so appService is unset until onServiceConnected runs.
            bindService(it, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    fun showDownloadToast() {
        ImageLoader.showMessage(this, "Edog已下载")
    }

    fun startUploadService() {
        try {
            // Any exception, such as the IllegalStateException thrown when a background app starts
            // a service, is printed and swallowed, so callers get no failure signal.
            startService(Intent(this, UploadService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        // The guard matters because unbindService throws IllegalArgumentException for a connection
        // that is not bound.
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }
    }

}
