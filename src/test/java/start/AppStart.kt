package start

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.renvofen.kyt.ui.LauncherActivity
import host.CameraStandIn
import host.FirmwareCloudStandIn
import host.MediaStoreStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Starts the app as a phone would: the camera and firmware-cloud stand-ins on this machine with
 * the settings pointing at them, the phone on the camera's Wi-Fi, permissions granted, its media
 * store answering from the files on storage, then the launcher icon. Prints the screen on top and saves it as target/app-start.png.
 *
 * mvn -q test -Dtest=AppStart [-Dfamily=mstar] [-Dtap=buttonEnter,...]
 * (-Dtap clicks those view ids on the screen on top, one after another)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        val mstar = System.getProperty("family", "ly").equals("mstar", true)
        val camera = CameraStandIn(if (mstar) CameraStandIn.Family.MSTAR else CameraStandIn.Family.LY, Files.createTempDirectory("camera").toFile())
        val cloud = FirmwareCloudStandIn().addFirmware("K3", "V1.0-2", ByteArray(2048) { it.toByte() })
            .addEdog("K3", "13", "lat,lon\n".toByteArray())
        camera.start(80, 3333)
        cloud.start(0)
        System.setProperty("camera.host", "127.0.0.1")
        System.setProperty("firmware.url", cloud.baseUrl())
        try {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION") wifi.isWifiEnabled = true
            // the camera's DHCP server address, as the phone reads it (a value, not a destination)
            shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { serverAddress = ipToInt(if (mstar) "192.72.1.1" else "192.168.1.254") })
            shadowOf(app).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO
            )
            MediaStoreStandIn.register()
            lastActivity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            var top = run(2000)
            for (id in System.getProperty("tap", "").split(",").filter { it.isNotBlank() }) {
                top.findViewById<View>(top.resources.getIdentifier(id.trim(), "id", top.packageName))?.performClick()
                top = run(3000)
            }
            println("Screen on top: ${top.javaClass.name}")
            dump(top.window.decorView, "")
            val root = top.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/app-start.png")
        } finally {
            camera.stop()
            cloud.stop()
        }
    }

    /** Lets [ms] of app time pass, with the camera's answers coming in meanwhile; returns the screen on top */
    private fun run(ms: Long): Activity {
        repeat((ms / 100).toInt()) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO)
            while (true) {
                val intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity ?: break
                lastActivity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
            }
        }
        return lastActivity!!
    }

    private var lastActivity: Activity? = null

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }

    private fun ipToInt(ip: String) = ip.split(".").map { it.toInt() }.foldRight(0) { octet, acc -> (acc shl 8) or octet }
}
