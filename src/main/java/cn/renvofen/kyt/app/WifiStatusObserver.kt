/*
 * Tracks Wi-Fi connectivity, tells listeners tied to lifecycle owners when Wi-Fi comes and goes,
 * and can bind the whole process to a Wi-Fi network. The single instance from getInstance needs
 * init first, which creates the ConnectivityManager and registers a Wi-Fi network callback and a
 * broadcast receiver; before that, every call made through connectivityManager is skipped. The
 * network callback posts connected or disconnected runnables to the main thread, and these walk
 * the listener map, passing each owner's visibility flag. The receiver unbinds the process when
 * Wi-Fi drops and calls bindToWifi on the next connect, with hasLost shared between onLost, the
 * receiver and that rebinding path.
 */
package cn.renvofen.kyt.app

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.HashMap

/**
 * Private constructor, so the companion's lazy value is the only instance.
 */
class WifiStatusObserver private constructor() {
    /**
     * Network most recently bound by bindToWifi; rebindToWifiNetwork reuses it, and it stays null
     * until a request succeeds on API 23 or higher.
     */
    private var wifiNetwork: Network? = null
    /**
     * Main-looper handler, so listener callbacks always run on the main thread even though network
     * callbacks arrive on a system thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Wall-clock millis of the latest onLost; 0 means no loss has been seen since creation.
     */
    private var lastLostTime = 0L


    private var appContext: Context? = null
    private var connectivityManager: ConnectivityManager? = null
    private val wifiReceiver = WifiReceiver()
    /**
     * True between ON_START and ON_STOP; passed to listeners as appOnForeground, and missing
     * entries read as false.
     */
    private val lifecycleOwnerVisibleMap = HashMap<LifecycleOwner, Boolean>()
    /**
     * Registering the same owner again replaces its listener but adds another lifecycle observer.
     * Lifecycle replays events up to the owner's current state, so an owner that is already
     * started turns true right away.
     */
    fun addObserver(lifecycleOwner: LifecycleOwner, listener: StateListener) {
        lifecycleOwnerVisibleMap[lifecycleOwner] = false
        lifecycleOwnerCallBackMap[lifecycleOwner] = listener
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Detaching on destroy, together with removing both map entries below, keeps the
                // singleton from holding a destroyed owner.
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                }
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        lifecycleOwnerVisibleMap[lifecycleOwner] = true
                    }

                    Lifecycle.Event.ON_STOP -> {
                        lifecycleOwnerVisibleMap[lifecycleOwner] = false
                    }

                    Lifecycle.Event.ON_DESTROY -> {
                        lifecycleOwnerCallBackMap.remove(lifecycleOwner)
                        lifecycleOwnerVisibleMap.remove(lifecycleOwner)
                    }

                    else -> {}
                }
            }
        })
    }


    /**
     * Both methods get whether that owner is currently visible, that is, between ON_START and
     * ON_STOP.
     */
    interface StateListener {
        //关闭了wifi
        fun onWifiDisconnected(appOnForeground: Boolean)

        fun onWifiConnected(appOnForeground: Boolean)
    }

    /**
     * HashMap order is undefined, so listeners are called in no fixed order.
     */
    private val lifecycleOwnerCallBackMap: HashMap<LifecycleOwner, StateListener?> = HashMap()

    /**
     * 绑定到wifi
     */
    fun bindToWifi() {
        println("===============bindToWifi")
        try {
            // One-shot request: the first Wi-Fi network granted is bound to the process, then the
            // callback unregisters itself, so later changes rebind only through another bindToWifi
            // call.
            val networkCallback: ConnectivityManager.NetworkCallback =
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        // bindProcessToNetwork exists only from API 23, so below that wifiNetwork
                        // is not recorded either.
                        if (Build.VERSION.SDK_INT >= 23) {
                            println("===============wifi绑定 " + (connectivityManager != null))
                            wifiNetwork = network
                            connectivityManager?.bindProcessToNetwork(network)
                        }
                        println("===============网络切换到wifi")
                        connectivityManager?.unregisterNetworkCallback(this)
                    }
                }
            connectivityManager?.requestNetwork(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build(), networkCallback
            )
        } catch (e: Exception) {
            // Errors from requestNetwork, such as a SecurityException without the network
            // permission, are only printed.
            e.printStackTrace()
        }
    }

    /**
     * Reads the visibility map at run time, so the flag reflects each owner's state when the main
     * thread runs this, not when the loss happened.
     */
    private val disconnectedRunnable = Runnable {
        if (lifecycleOwnerCallBackMap.isNotEmpty()) {
            for (lifecycleOwner in lifecycleOwnerCallBackMap.keys) {
                val stateListener = lifecycleOwnerCallBackMap[lifecycleOwner]
                stateListener?.onWifiDisconnected(lifecycleOwnerVisibleMap[lifecycleOwner] ?: false)
            }
        }
    }

    private val connectedRunnable = Runnable {

        if (lifecycleOwnerCallBackMap.isNotEmpty()) {
            for (lifecycleOwner in lifecycleOwnerCallBackMap.keys) {
                val stateListener = lifecycleOwnerCallBackMap[lifecycleOwner]
                stateListener?.onWifiConnected(lifecycleOwnerVisibleMap[lifecycleOwner] ?: false)
            }
        }


    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Removing before posting keeps at most one pending copy, so a burst of callbacks
            // before the main thread runs gives listeners a single notification.
            mainHandler.removeCallbacks(connectedRunnable)
            mainHandler.post(connectedRunnable)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // Arms the receiver so that the next CONNECTED broadcast calls bindToWifi again.
            hasLost = true
            lastLostTime = System.currentTimeMillis()
            mainHandler.removeCallbacks(disconnectedRunnable)
            mainHandler.post(disconnectedRunnable)
        }
    }
    /**
     * Starts true, so the first CONNECTED broadcast after init binds the process.
     */
    private var hasLost = true

    /**
     * 初始化
     */
    fun init(context: Context) {
        // The application context keeps the singleton from holding an Activity.
        this.appContext = context.applicationContext
        connectivityManager =
            appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        registerWifiCallback()

        registerWifiReceiver()
        // Only a LifecycleOwner context gets release on destroy; otherwise nothing here calls
        // release.
        if (context is LifecycleOwner) {
            context.lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {

                    if (event == Lifecycle.Event.ON_DESTROY) {
                        source.lifecycle.removeObserver(this)
                    }
                    when (event) {
                        Lifecycle.Event.ON_DESTROY -> {
                            release()
                        }

                        else -> {}

                    }
                }
            })
        }
    }

    /**
     * 注册wifi状态回调
     */
    @SuppressLint("MissingPermission")
    private fun registerWifiCallback() {

        // Passive listen: unlike requestNetwork, this asks for no network and only reports when
        // Wi-Fi networks become available or are lost.
        connectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build(), networkCallback
        )
    }

    /**
     * 注册wifi状态广播
     */
    private fun registerWifiReceiver() {
        // Of these actions, the receiver acts only on the network state change.
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)

        appContext?.registerReceiver(
            wifiReceiver,
            intentFilter
        )

    }



    /**
     * Does nothing below API 23, before init, or before bindToWifi has recorded a network.
     */
    fun rebindToWifiNetwork() {
        if (connectivityManager == null || Build.VERSION.SDK_INT < 23) {
            return
        }
        val network: Network = wifiNetwork ?: return
        connectivityManager?.bindProcessToNetwork(network)
    }

    fun unbindProcessNetwork() {
        if (Build.VERSION.SDK_INT < 23) return
        // Null clears the binding, so traffic goes back to the default network.
        connectivityManager?.bindProcessToNetwork(null)
    }

    fun getLastLostTime(): Long {
        return lastLostTime
    }

    fun release() {
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        unregisterWifiReceiver()
    }

    fun unregisterWifiReceiver() {
        try {
            // Exceptions are printed and swallowed, so a receiver that is not registered does not
            // stop release.
            appContext?.unregisterReceiver(wifiReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class WifiReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            if (intent.action.equals("android.net.wifi.RSSI_CHANGED")) {
                //信号强度改变
            }
            // This string is the value of WifiManager.NETWORK_STATE_CHANGED_ACTION, and
            // "networkInfo" is its NetworkInfo extra. A disconnect unbinds and sets hasLost; a
            // connect binds only while hasLost is true, so repeated CONNECTED broadcasts give one
            // request per loss.
            if (intent.action.equals("android.net.wifi.STATE_CHANGE")) {  //连接状态改变
                val info = intent.getParcelableExtra<NetworkInfo>("networkInfo")
                if (info?.state == NetworkInfo.State.DISCONNECTED) {
                    println("123->  WifiReceiver wifi断开 ")
                    if (Build.VERSION.SDK_INT >= 23) {
                        connectivityManager?.bindProcessToNetwork(null)
                    }
                    hasLost = true
                } else if (info?.state == NetworkInfo.State.CONNECTED) {
                    println("123->  WifiReceiver wifi连接  hasLost=$hasLost")
                    if (hasLost) {
                        hasLost = false
                        bindToWifi()
                    }
                }
            }
            if (intent.action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) { //wifi打开与否
                intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_DISABLED)
            }
        }
    }

    companion object {
        /**
         * SYNCHRONIZED means that concurrent first calls create only one instance.
         */
        private val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { WifiStatusObserver() }
        fun getInstance(): WifiStatusObserver {
            return instance.value
        }
    }

}
