/*
 * Watches for the loss of any WiFi network and reports it on the main thread to lostBlock,
 * together with whether the hosting LifecycleOwner is currently started. The constructor hooks
 * into the owner's lifecycle. ON_CREATE registers a WiFi-only network callback, ON_START and
 * ON_STOP flip the started flag, and ON_DESTROY unregisters the callback, drops pending posts and
 * detaches. The context passed in must itself be a LifecycleOwner, such as an activity.
 */
package m.mifan.acase.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class WifiObserver(
    private val context: Context,
    private val lostBlock: (Boolean)->Unit
) {

        /**
         * True between ON_START and ON_STOP; it is read when the posted runnable runs, not at the
         * moment the network was lost.
         */
        private var started: Boolean = false
        private val handler = Handler(Looper.getMainLooper())

        // Reports whether the owner was started when the WiFi network was lost
        private val notifyRunnable = Runnable{
            lostBlock(started)
        }

        private val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                super.onLost(network)
                // WiFi connection lost
                handler.removeCallbacks(notifyRunnable)
                // Paired with the removeCallbacks above, so several losses reported before the
                // main thread gets to run produce only one call to lostBlock.
                handler.post(notifyRunnable)
            }
        }
        init {
            // Throws IllegalArgumentException for any context that is not a LifecycleOwner, so
            // construction fails early instead of never registering.
            val owner = if (context is LifecycleOwner) {
                context
            } else {
                throw IllegalArgumentException("需要带有LifecycleOwner接口的context对象！")
            }
            owner.lifecycle.addObserver(object:LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event, ) {
                    // The observer is removed first, yet the when below still handles this same
                    // ON_DESTROY event.
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        source.lifecycle.removeObserver(this)
                    }
                    when(event) {
                        Lifecycle.Event.ON_CREATE -> registerNetworkCallback()
                        Lifecycle.Event.ON_START -> {
                            started = true
                        }
                        Lifecycle.Event.ON_STOP -> {
                            started = false
                        }
                        Lifecycle.Event.ON_DESTROY -> {
                            unregisterNetworkCallback()
                            handler.removeCallbacksAndMessages(null)
                        }
                        else -> {}
                    }
                }

            })
        }

        private fun registerNetworkCallback() {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            connectivityManager.registerNetworkCallback(request, networkCallback)
        }

        private fun unregisterNetworkCallback() {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(networkCallback)
        }
}
