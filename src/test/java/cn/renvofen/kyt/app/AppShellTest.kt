package cn.renvofen.kyt.app

import android.content.ComponentName
import app.album.MediaFileHelper
import host.CameraStandIn
import host.FirmwareCloudStandIn
import mode.ModeStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.CameraTest
import testing.runUntil
import java.io.File

/** The app's background parts: the heartbeat to a Ly camera and the EDog download */
@RunWith(RobolectricTestRunner::class)
class AppShellTest : CameraTest(CameraStandIn.Family.LY, "192.168.1.254") {
    private val edog = "id,lat,lon\n1,22.5,113.9\n".toByteArray()
    private val cloud = FirmwareCloudStandIn().addEdog("K3", "13", edog)

    @Before
    fun phone() {
        cloud.start(0)
        System.setProperty("firmware.url", cloud.baseUrl())
        joinWifi("192.168.1.254")
    }

    @After
    fun stopCloud() = cloud.stop()

    @Test
    fun boundServiceSendsTheHeartbeat() {
        // the system hands the bound service's binder back to the app
        val service = Robolectric.buildService(AppService::class.java).create().get()
        // Robolectric returns this service's binder when the app binds AppService, so
        // bindAppService reaches the real instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AppService::class.java), service.onBind(null))
        assertEquals(0, camera.commandCount(3024))
        App.instance.bindAppService()
        assertTrue(runUntil { camera.commandCount(3024) > 0 })
    }

    @Test
    fun destroyedServiceStopsItsHeartbeats() {
        // Counts live threads named Timer-, the default name java.util.Timer gives its threads.
        fun timers() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }
        val before = timers()
        val service = Robolectric.buildService(AppService::class.java).create()
        service.get().startHeartbeat()
        // Two starts must still leave no Timer thread once the service is destroyed.
        service.get().startHeartbeat() // bound again
        service.destroy()
        assertTrue(runUntil { timers() == before })
    }

    @Test
    fun uploadServiceDownloadsTheEdogOfTheConnectedModel() {
        call { case.getStatus() } // connecting records the camera's model
        App.instance.startUploadService()
        val started = shadowOf(app).nextStartedService
        // The started intent is handed to a built IntentService and handled on this thread.
        Robolectric.buildIntentService(UploadService::class.java, started).create().handleIntent()
        val file = File(MediaFileHelper.getCacheDirectory(), "edog_13_K3.csv")
        assertTrue(runUntil { file.exists() })
        // The cached file must hold exactly the bytes the cloud served.
        assertArrayEquals(edog, file.readBytes())
    }

    @Test
    fun uploadServiceKeepsTheEdogOfAModelWhoseNameHoldsAnother() {
        // K3R contains K3 in its name. Its earlier edog file must survive while K3's is fetched.
        ModeStore.instance.addEDogeMode("K3R") // a K3R camera's EDog was downloaded before
        val k3r = File(MediaFileHelper.getCacheDirectory(), "edog_14_K3R.csv").apply { writeBytes(edog) }
        call { case.getStatus() }
        App.instance.startUploadService()
        Robolectric.buildIntentService(UploadService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
        assertTrue(runUntil { File(k3r.parentFile, "edog_13_K3.csv").exists() })
        assertTrue(k3r.exists())
    }
}
