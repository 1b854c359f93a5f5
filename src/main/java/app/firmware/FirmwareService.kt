/*
 * Fetches firmware metadata over HTTP through one shared client. checkUpdate requests the firmware
 * list with the process Wi-Fi binding released and lets failures propagate. getUpdateInfo requests
 * one model's record and falls back to a parser-built default on any exception.
 */
package app.firmware

import app.core.Logger
import app.device.CameraHttpClient
import app.download.FirmwareFileBean
import app.ly.FirmwareInfoParser
import app.ly.FirmwareListParser
import cn.renvofen.kyt.app.WifiStatusObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class FirmwareService private constructor() {

    val client = CameraHttpClient()

    suspend fun checkUpdate(): List<FirmwareFileBean> {
        // The process network binding is released on the main thread before the request and
        // restored after the request ends, whether the list arrives or not.
        withContext(Dispatchers.Main) {
            WifiStatusObserver.getInstance().unbindProcessNetwork()
        }
        return try {
            client.getService(BASE_URL + "device/gps/firmware/list", null, FirmwareListParser()).await()
        } finally {
            // NonCancellable lets the rebind still run when the coroutine is cancelled while
            // awaiting, so cancellation cannot leave the process unbound from Wi-Fi.
            withContext(NonCancellable + Dispatchers.Main) {
                WifiStatusObserver.getInstance().rebindToWifiNetwork()
            }
        }
    }

    suspend fun getUpdateInfo(model: String): FirmwareFileBean {
        return try {
            client.getService(BASE_URL + "device/firmware", "model=$model", FirmwareInfoParser()).await()
        } catch (e: Exception) {
            Logger.logWarning("getUpdateInfo-${BASE_URL}device/firmware  Exception=$e")
            e.printStackTrace()
            // Instead of rethrowing, this returns whatever the parser builds from null, so callers
            // receive a bean even when the request fails.
            FirmwareInfoParser().convert(null)
        }
    }


    companion object {
        /**
         * Synchronized lazy initialisation means concurrent first accesses create only one
         * instance.
         */
        val instance: FirmwareService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FirmwareService() }

        /**
         * The getter re-reads the "firmware.url" system property on each access, so later requests
         * pick up a changed value.
         */
        val BASE_URL: String get() = System.getProperty("firmware.url", "https://api.firmware-host.example/api/")
    }
}
