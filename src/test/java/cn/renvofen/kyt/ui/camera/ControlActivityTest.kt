package cn.renvofen.kyt.ui.camera

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.album.MediaFileHelper
import app.download.md5
import camera.BatteryStatusPoller
import cn.renvofen.caeuicore.widget.ModeNavigationView
import cn.renvofen.caeuicore.widget.ShutterActionButton
import cn.renvofen.kyt.R
import cn.renvofen.kyt.app.WifiStatusObserver
import host.CameraStandIn
import kotlinx.coroutines.MainScope
import m.mifan.acase.core.WifiObserver
import m.mifan.ui.widget.SwitchImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import testing.CameraTest
import java.io.File
import java.net.URL
import java.time.Duration

/** The control screen after connecting, against the camera stand-in of one family */
abstract class ControlScreenTest(family: CameraStandIn.Family, gatewayIp: String) : CameraTest(family, gatewayIp) {
    /**
     * Null until launch; closeScreen tears it down and clears it.
     */
    private var controller: ActivityController<ControlActivity>? = null
    val activity: ControlActivity get() = controller!!.get()
    val shutter get() = activity.findViewById<ShutterActionButton>(R.id.viewShutter)
    val recTime get() = activity.findViewById<TextView>(R.id.viewRecTime)
    fun view(id: Int): View = activity.findViewById(id)

    /** Connects as Home does, opens the screen and waits until it has read the camera's state */
    fun launch(intent: Intent = Intent()): ControlActivity {
        call { case.getStatus() }
        case.clearListener() // the screen's view model is the case's listener, not the base's Events
        // The caller's intent is pointed at ControlActivity, so extras such as filePaths reach the
        // screen.
        controller = Robolectric.buildActivity(ControlActivity::class.java, intent.setClass(app, ControlActivity::class.java)).setup()
        // The screen reads the camera's state in the background; isLoading turning false marks the
        // end.
        assertTrue(runUntil { !activity.isLoading })
        return activity
    }

    /** Turns the main looper with its clock in step with real time (the screen's timers and delays) */
    fun runUntil(done: () -> Boolean) = testing.runUntil(10000, 20, 20, done)

    /** A request to the camera from outside the app, as the camera's own buttons would act */
    fun cameraSide(path: String) = URL("http://127.0.0.1$path").readText()

    @After
    fun closeScreen() {
        // The ?. chain skips teardown when launch was never called, and idling afterwards runs
        // posted cleanup.
        controller?.pause()?.stop()?.destroy()
        controller = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Start and stop recording with the shutter; the recording time shown advances meanwhile */
    fun recordAndStop() {
        shutter.performClick()
        assertTrue(runUntil { camera.isRecording && shutter.isWorking() && recTime.visibility == View.VISIBLE })
        // Stripping leading zeros and colons leaves text only once the clock is past zero, e.g.
        // "00:00:01" leaves "1", so this proves the time advanced.
        assertTrue(runUntil { recTime.text.toString().let { it.isNotEmpty() && it.trimStart('0', ':').isNotEmpty() } })
        shutter.performClick()
        assertTrue(runUntil { !camera.isRecording && !shutter.isWorking() && recTime.visibility == View.GONE })
    }
}

@RunWith(RobolectricTestRunner::class)
class LyControlActivityTest : ControlScreenTest(CameraStandIn.Family.LY, "192.168.1.254") {

    @Test
    fun shutterRecordsWithRunningTimeAndGpsShows() {
        launch()
        assertTrue(runUntil { activity.findViewById<SwitchImageView>(R.id.viewGps).isChecked })
        assertEquals("F", (view(R.id.viewCamera) as TextView).text.toString())
        recordAndStop()
    }

    @Test
    fun photoModeTakesAPhoto() {
        launch()
        fun photos() = camera.rootDir.walk().count { it.name.endsWith(".JPG") }
        val before = photos()
        // Child 1 of the mode bar switches to photo mode, and the shutter turns into capture once
        // loading ends.
        activity.findViewById<ModeNavigationView>(R.id.viewModeNavigation).getChildAt(1).performClick()
        assertTrue(runUntil { shutter.isCapture() && !activity.isLoading })
        shutter.performClick()
        assertTrue(runUntil { photos() == before + 1 && ShadowToast.getTextOfLatestToast() != null })
        assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emergencyRecordingShowsItsBadgeUntilTheCameraEndsIt() {
        camera.setEmrSeconds(2)
        launch()
        view(R.id.viewEmr).performClick()
        assertTrue(runUntil { camera.isEmr && view(R.id.viewEmrBadge).visibility == View.VISIBLE })
        assertTrue(runUntil { !camera.isEmr && view(R.id.viewEmrBadge).visibility == View.GONE })
    }

    @Test
    fun switchesToTheRearCamera() {
        launch()
        view(R.id.viewCamera).performClick()
        assertTrue(runUntil { camera.cameraId == 1 && (view(R.id.viewCamera) as TextView).text.toString() == "R" })
    }

    @Test
    fun cameraEventsKeepTheScreenInStepUntilItCloses() {
        launch()
        // Exactly one event client is connected while the screen is open, and none after it
        // closes.
        assertTrue(runUntil { camera.eventClients() == 1 })
        // A request with cmd=2001 and par=1 from outside must bring up the recording display. A
        // later request with cmd=2017 must clear the shutter's working state.
        cameraSide("/?custom=1&cmd=2001&par=1")
        assertTrue(runUntil { shutter.isWorking() && recTime.visibility == View.VISIBLE })
        assertTrue(runUntil { recTime.text.toString().trimStart('0', ':').isNotEmpty() })
        cameraSide("/?custom=1&cmd=2017")
        assertTrue(runUntil { !shutter.isWorking() })
        closeScreen()
        assertTrue(runUntil { camera.eventClients() == 0 })
    }

    @Test
    fun pushesTheFirmwareItWasOpenedWithAndTheEDog() {
        val cache = MediaFileHelper.getCacheDirectory()
        val fw = File(cache, "fw_V1.0-9_K3.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val edog = File(cache, "edog_13_K3.csv").apply { writeText("1,2,3\n") }
        // The firmware path arrives through the filePaths extra. The edog file is named with the
        // model K3.
        launch(Intent().putStringArrayListExtra("filePaths", arrayListOf(fw.absolutePath)))
        view(R.id.viewUpdateFw).performClick()
        assertTrue(runUntil { camera.uploadedFiles().any { it.md5() == fw.md5() } && !activity.isLoading })
        assertEquals(activity.getString(R.string.text_update_success), ShadowToast.getTextOfLatestToast())
        view(R.id.viewUpdateEDog).performClick()
        assertTrue(runUntil { camera.uploadedFiles().any { it.md5() == edog.md5() } && !activity.isLoading })
        assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wifiLossClosesTheScreen() {
        // The singleton observer is initialised before launch so it hears the loss, and it is
        // released in finally so later tests start without it.
        val wifi = WifiStatusObserver.getInstance().apply { init(app) }
        try {
            val screen = launch()
            // Every registered network callback is told the network is gone.
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
                .forEach { it.onLost(ShadowNetwork.newInstance(1)) }
            assertTrue(runUntil { screen.isFinishing })
        } finally {
            wifi.release()
        }
    }

    @Test
    fun wifiObserverMadeOnAStartedScreenHearsTheLoss() {
        var lost: Boolean? = null
        // The observer is created after launch, on a screen already started.
        WifiObserver(launch()) { lost = it }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        assertTrue(runUntil { lost == true })
    }

    @Test
    fun batteryPollStoppedRightAfterStartStaysStopped() {
        var levels = 0
        // Stopping straight after start; six seconds of looper time must deliver no level.
        BatteryStatusPoller(MainScope()) { levels++ }.apply { start(); stop() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(0, levels)
    }
}

@RunWith(RobolectricTestRunner::class)
class MStarControlActivityTest : ControlScreenTest(CameraStandIn.Family.MSTAR, "192.72.1.1") {

    @Test
    fun shutterRecordsWithThePolledTime() {
        launch()
        recordAndStop()
    }

    @Test
    fun pollFollowsTheCameraRecordingByItself() {
        launch()
        cameraSide("/cgi-bin/Config.cgi?action=set&property=Video&value=recordon")
        assertTrue(runUntil { shutter.isWorking() && recTime.text.toString().trimStart('0', ':').isNotEmpty() })
        assertFalse(activity.isFinishing)
    }
}
