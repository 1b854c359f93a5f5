/*
 * Bound service whose startHeartbeat runs a timer task at once and then every 10 s, sending a
 * heartbeat through the Ly case only while Wi-Fi is connected; onDestroy cancels the timer.
 */
package cn.renvofen.kyt.app

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import camera.isWifiConnected
import app.device.CaseManager
import app.device.ChipType
import java.util.Timer
import java.util.TimerTask

class AppService : Service() {
    private val binder: IBinder = LocalBinder()
    private var counter = 0
    private var timer: Timer? = null

    inner class LocalBinder : Binder() {
        fun getService(): AppService {
            return this@AppService
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    fun startHeartbeat() {
        val heartbeatTask = object : TimerTask() {
            override fun run() {
                // Counts every tick, sent or not, so the logged number is the tick count.
                counter++
                if (isWifiConnected(this@AppService)){
                    CaseManager.obtainCase(ChipType.Ly).sendHeartbeat()
                    Log.d("123->", "发送一次心跳$counter")
                }
            }
        }

        // Cancelling first keeps one timer alive when called again.
        timer?.cancel()
        timer = Timer(true) // true 使其在JVM终止时自动取消
        timer?.schedule(heartbeatTask, 0, 10000) // 每隔10秒执行一次
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }
}
