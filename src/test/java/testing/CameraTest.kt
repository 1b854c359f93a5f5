package testing

import android.app.Application
import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import app.device.CaseManager2
import app.device.ChipType
import host.CameraStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import m.mifan.acase.core.Case
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/**
 * Base of the camera tests: the phone's part (settings pointing the app at the camera stand-in on
 * this machine; the app's own App has started), then the case CaseManager2 picks for the family.
 */
@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
abstract class CameraTest(private val family: CameraStandIn.Family, private val gatewayIp: String) {
    lateinit var camera: CameraStandIn
    lateinit var app: Application
    lateinit var case: Case
    val events = Events()

    @Before
    fun startCamera() {
        System.setProperty("camera.host", "127.0.0.1")
        app = ApplicationProvider.getApplicationContext()
        camera = CameraStandIn(family, Files.createTempDirectory("camera").toFile())
        camera.start(80, 3333)
        CaseManager2.setChip(ChipType.None)
        CaseManager2.setChip(CaseManager2.detectChip(gatewayIp))
        case = CaseManager2.currentCase
        case.bindEvent(events, events)
    }

    @After
    fun stopCamera() {
        events.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        CaseManager2.setChip(ChipType.None)
        camera.stop()
    }

    /**
     * Runs a case call off the main thread while the main looper turns, as the app's coroutines
     * would (some calls hop to Dispatchers.Main on the way)
     */
    fun <T> call(block: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result.getCompleted()
    }

    /** The phone on a Wi-Fi whose DHCP server has this address (a value the app compares) */
    fun joinWifi(dhcpServer: String) {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION") wifi.isWifiEnabled = true
        val octets = dhcpServer.split(".").map { it.toInt() }
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { serverAddress = octets.foldRight(0) { o, acc -> (acc shl 8) or o } })
    }

    /** Runs the main looper until [done] holds, for at most 5 s */
    fun idleUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return done()
    }

    /** What the control screen would hear from the case */
    class Events : Case.Listener, LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
        val shutter = mutableListOf<Case.ShutterResult>()
        val socketShutter = mutableListOf<Case.ShutterResult>()
        val emr = mutableListOf<Boolean>()
        override fun onCameraChanged() {}
        override fun onShutterResult(result: Case.ShutterResult) { shutter += result }
        override fun onSocketShutterResult(result: Case.ShutterResult) { socketShutter += result }
        override fun onAction(action: Int) {}
        override fun onEmrRecordingChange(paused: Boolean) { emr += paused }
        override fun onRecordingChange(flag: Boolean) {}
        override fun onGpsUpdateState(gps: Boolean) {}
        override fun onMessage(message: String) {}
        override fun onModeChanged(mode: String) {}
    }
}
