/*
 * Helpers that query Android system services about the device's network. They bind the whole
 * process to Wi-Fi once a Wi-Fi network appears, read the Wi-Fi DHCP server or gateway address as
 * a dotted string, and check whether mobile data is usable. Each function fetches its service from
 * the given Context on every call and keeps no state.
 */
package app.device

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale

// 厂商是否开启
val restrictedVendors = arrayOf<String>("vivo")

/*
  * 绑定 wifi 网络
  * */
fun bindWifiNetwork(context: Context) {

  // Any exception from building or registering the request is swallowed silently.
  try {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    //发起请求，强制系统使用wifi网络
    val builder = NetworkRequest.Builder()
    builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    val request = builder.build()
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        super.onAvailable(network)
        // Once a Wi-Fi network is available, the process's sockets are routed through it;
        // bindProcessToNetwork needs API 23, so on older devices this only logs.
        if (Build.VERSION.SDK_INT >= 23) {
          connectivityManager.bindProcessToNetwork(network)
        }
        println("===============网络切换到wifi")
      }
    }
    connectivityManager.requestNetwork(request, callback)
  } catch (e: Exception) {
  }

}

//获取手机厂商
fun getManufacturer(): String {
  return Build.MANUFACTURER.lowercase(Locale.getDefault())
}

/**
 * 获取 Wifi 网关 ip
 */
@SuppressLint("WifiManagerPotentialLeak")
fun getWifiGatewayIp(context: Context, checkConnect: Boolean = true): String? {
  val manager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
  // Returns null while Wi-Fi is switched off, before any DHCP data is read.
  if (!manager.isWifiEnabled) {
    return null
  }

  val dhcpInfo = manager.dhcpInfo
  var ipInt = dhcpInfo.serverAddress
  // Prefers the DHCP server address and falls back to the gateway when that is zero.
  if (ipInt == 0) {
    ipInt = dhcpInfo.gateway
  }
  val ipStr = intToIp(ipInt)

  return ipStr.trim()
}

/**
 * The int holds the address lowest byte first, so 0x0101A8C0 becomes 192.168.1.1.
 */
private fun intToIp(ip: Int): String {
  return ("${ip and 0xFF}" + "." + "${(ip shr 8) and 0xFF}" + "." +
    "${(ip shr 16) and 0xFF}" + "." + "${ip shr 24 and 0xFF}")
}

/**
 * 系统是否连接移动网络
 */
fun isDataConnected(context: Context): Boolean {
  val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
  println("====" + manager.simState)
  // An absent SIM short-circuits to false; otherwise the data-enabled flag decides, read directly
  // on API 26+ and by reflection below that.
  return manager.simState != TelephonyManager.SIM_STATE_ABSENT && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    manager.isDataEnabled
  } else {
    isDataEnabledCompat(manager)
  }
}

/**
 * 通过反射兼容低版本
 */
private fun isDataEnabledCompat(manager: TelephonyManager): Boolean {
  // Any lookup, invocation or cast failure leaves the result false.
  var isEnabled = false
  try {
    val method = manager.javaClass.getMethod("getDataEnabled")
    isEnabled = method.invoke(manager) as Boolean
  } catch (ignored: Exception) {
  }
  return isEnabled
}

private fun isWifiConnected(context: Context): Boolean {
  val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  var connected = false
  // Below API 23 the active network must be available, connected and of Wi-Fi type; from 23 on,
  // only its Wi-Fi transport is checked.
  if (Build.VERSION.SDK_INT < 23) {
    val networkInfo = manager.activeNetworkInfo
    connected = networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI
  } else {
    val network = manager.activeNetwork
    if (network != null) {
      val networkCapabilities = manager.getNetworkCapabilities(network)
      if (networkCapabilities != null) {
        connected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
      }
    }
  }
  return connected
}
