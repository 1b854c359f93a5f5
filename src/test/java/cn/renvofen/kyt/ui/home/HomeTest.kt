package cn.renvofen.kyt.ui.home

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.album.MediaFileHelper
import app.download.md5
import app.firmware.FirmwareService
import cn.renvofen.kyt.app.WifiStatusObserver
import cn.renvofen.kyt.R
import cn.renvofen.kyt.ui.LauncherActivity
import cn.renvofen.kyt.ui.RelatedInformationActivity
import cn.renvofen.kyt.ui.UseTeachingActivity
import cn.renvofen.kyt.ui.camera.ControlActivity
import cn.renvofen.kyt.ui.upload.UploadFwActivity
import com.github.barteksc.pdfviewer.PDFView
import host.CameraStandIn
import host.FirmwareCloudStandIn
import kotlinx.coroutines.withTimeout
import mode.ModeStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import testing.CameraTest
import testing.runUntil
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

/** Start, connect, check for updates, firmware upgrade, information and guide, from the home screen */
@RunWith(RobolectricTestRunner::class)
class HomeTest : CameraTest(CameraStandIn.Family.LY, "192.168.1.254") {
    /**
     * Bytes follow a fixed pattern, so md5 and contentEquals compare against known content; values
     * wrap, e.g. index 40 gives 280, stored as 24.
     */
    private val firmware = ByteArray(4096) { (it * 7).toByte() }
    private val edog = "id,lat,lon\n1,22.5,113.9\n".toByteArray()
    /**
     * The cloud offers K3 firmware V1.0-2 and EDog version 13; cached names follow
     * fw_<version>_<model>.bin and edog_<version>_<model>.csv.
     */
    private val cloud = FirmwareCloudStandIn().addFirmware("K3", "V1.0-2", firmware).addEdog("K3", "13", edog)
    private val storage = arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO)

    @Before
    fun phone() {
        case.clearListener() // the screens are the case's listeners here
        // Port 0 lets the OS choose a free port, read back through baseUrl().
        cloud.start(0)
        System.setProperty("firmware.url", cloud.baseUrl())
        joinWifi("192.168.1.254")
        shadowOf(app).grantPermissions(*storage)
    }

    @After
    fun stopCloud() = cloud.stop()

    private fun darkPixels(view: View): Int {
        // The view must already be laid out, since createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Counts opaque pixels with red below 128; only the red channel is tested.
        return pixels.count { Color.alpha(it) == 255 && Color.red(it) < 128 }
    }

    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /** Turns the main looper with its clock in step with real time */
    private fun runUntil(done: () -> Boolean) = testing.runUntil(10000, 20, 20, done)

    /**
     * Peeking doesn't consume the intent, so it can be polled; nextStartedActivity takes it when a
     * test needs the intent itself.
     */
    private fun started() = shadowOf(app).peekNextStartedActivity()
    /**
     * as? gives null when there is no dialog or it isn't an AlertDialog, so dialogText() is null
     * rather than throwing while polling.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog
    private fun dialogText() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun launcherOpensHomeAfterTheSplash() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Nothing has started yet: Home opens only once the splash delay passes.
        assertEquals(null, started())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(HomeActivity::class.java.name, started()!!.component!!.className)
        assertTrue(launcher.isFinishing)
        assertTrue(MediaFileHelper.isRootInitialized())
    }

    @Test
    fun deniedStoragePermissionIsExplainedAndAskedAgain() {
        shadowOf(app).denyPermissions(*storage)
        val home = home()
        // Set before the result is delivered, so the flag is in place while the screen handles the
        // denial.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage[0], true)
        val request = shadowOf(home).lastRequestedPermission
        // Replays the screen's own request code and permissions, with every permission denied.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialogText()!!.startsWith(app.getString(R.string.please_open)))
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button asks again for the same three permissions, in the same order.
        assertEquals(storage.toList(), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun connectWithoutTheCameraWifiOffersWifiSettings() {
        // Another gateway address, so the phone isn't on the camera's Wi-Fi.
        joinWifi("10.0.0.1")
        home().findViewById<View>(R.id.buttonEnter).performClick()
        assertTrue(runUntil { dialogText() == app.getString(R.string.check_wifi) })
    }

    @Test
    fun connectOpensTheControlScreen() {
        home().findViewById<View>(R.id.buttonEnter).performClick()
        assertTrue(runUntil { started()?.component?.className == ControlActivity::class.java.name })
        assertEquals("1", case.getModeValue())
    }

    /** Connects with a newer firmware file in the cache folder and waits for the prompt */
    private fun connectWithNewerCachedFirmware(): File {
        // Same firmware bytes, so the later md5 check compares against this file; the name carries
        // version V1.0-9 and model K3.
        val fw = File(MediaFileHelper.getCacheDirectory(), "fw_V1.0-9_K3.bin").apply { writeBytes(firmware) }
        home().findViewById<View>(R.id.buttonEnter).performClick()
        assertTrue(runUntil { dialogText() == app.getString(R.string.text_has_new_fw) })
        return fw
    }

    @Test
    fun newerCachedFirmwareIsOfferedAndUploadedToTheCamera() {
        val fw = connectWithNewerCachedFirmware()
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(runUntil { started()?.component?.className == UploadFwActivity::class.java.name })
        val intent = shadowOf(app).nextStartedActivity
        // Exactly the cached file is passed, under "fwPaths".
        assertEquals(listOf(fw.absolutePath), intent.getStringArrayListExtra("fwPaths"))

        // Built from the captured intent, so the upload screen gets the same fwPaths.
        val upload = Robolectric.buildActivity(UploadFwActivity::class.java, intent).setup().get()
        assertTrue(runUntil { upload.findViewById<View>(R.id.viewUploadComplete).isEnabled })
        assertEquals(app.getString(R.string.text_fw_upload_complete), upload.findViewById<TextView>(R.id.viewStepText).text.toString())
        // Matching md5 shows the whole file reached the camera unchanged, and single() that it was
        // the only upload.
        assertEquals(fw.md5(), camera.uploadedFiles().single().md5())
    }

    @Test
    fun cancellingTheFirmwarePromptOpensTheControlScreenWithTheFiles() {
        val fw = connectWithNewerCachedFirmware()
        // Declining still opens the control screen, with the same file under "filePaths" instead.
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ControlActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf(fw.absolutePath), intent.getStringArrayListExtra("filePaths"))
    }

    @Test
    fun checkForUpdatesDownloadsCheckedFilesIntoTheCache() {
        call { case.getStatus() } // the camera's models are recorded when it connects
        home().findViewById<View>(R.id.buttonFW).performClick()
        val cache = MediaFileHelper.getCacheDirectory()
        assertTrue(runUntil { File(cache, "fw_V1.0-2_K3.bin").exists() && File(cache, "edog_13_K3.csv").exists() })
        // Waits separately for the content, since the file can exist before it is fully written.
        assertTrue(runUntil { File(cache, "fw_V1.0-2_K3.bin").readBytes().contentEquals(firmware) })
    }

    @Test
    fun checkForUpdatesAfterDownloadingAVersionWithASpaceSaysLatestVersion() {
        // A version containing a space, served from a second cloud on its own free port that
        // overrides firmware.url.
        val spaced = FirmwareCloudStandIn().addFirmware("K3", "V1.0 3", firmware).addEdog("K3", "13", edog).apply { start(0) }
        System.setProperty("firmware.url", spaced.baseUrl())
        call { case.getStatus() }
        val home = home()
        home.findViewById<View>(R.id.buttonFW).performClick()
        val cache = MediaFileHelper.getCacheDirectory()
        // Waits for exactly two K3 files, the firmware and the EDog, before checking again.
        assertTrue(runUntil { cache.list()!!.count { it.endsWith("_K3.bin") || it.endsWith("_K3.csv") } == 2 })
        home.findViewById<View>(R.id.buttonFW).performClick()
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.text_latest_version) })
        spaced.stop()
    }

    @Test
    fun checkForUpdatesKeepsTheEdogOfAModelWhoseNameHoldsAnother() {
        // K3R contains K3, so this checks that the K3R file is still there once the K3 file
        // arrives.
        ModeStore.instance.addEDogeMode("K3R") // a K3R camera's EDog was downloaded before
        val k3r = File(MediaFileHelper.getCacheDirectory(), "edog_14_K3R.csv").apply { writeBytes(edog) }
        call { case.getStatus() }
        home().findViewById<View>(R.id.buttonFW).performClick()
        assertTrue(runUntil { File(k3r.parentFile, "edog_13_K3.csv").exists() })
        assertTrue(k3r.exists())
    }

    @Test
    fun checkForUpdatesWithNothingNewSaysLatestVersion() {
        // Unlike the download tests, getStatus isn't called first, so no camera model has been
        // recorded.
        home().findViewById<View>(R.id.buttonFW).performClick()
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.text_latest_version) })
    }

    @Test
    fun anUpdateListCutShortFailsAndRebindsToTheCameraWifi() {
        home()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        WifiStatusObserver.getInstance().bindToWifi()
        val wifi = ShadowNetwork.newInstance(1)
        // toList copies the callbacks first, so callbacks added or removed during onAvailable
        // don't disturb the loop.
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onAvailable(wifi) }
        val cutShort = ServerSocket(0) // a cloud whose reply ends before its stated length
        // Reads the request once, then sends a header promising 99 bytes but only one, and closes,
        // so the client hits end of stream early.
        thread { cutShort.accept().use { it.getInputStream().read(ByteArray(4096)); it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 99\r\n\r\n[".toByteArray()) } }
        System.setProperty("firmware.url", "http://127.0.0.1:${cutShort.localPort}/api/")
        // runCatching keeps the failure as a Result; a timeout would be a
        // TimeoutCancellationException, which the IOException check below tells apart.
        val list = call { runCatching { withTimeout(5000) { FirmwareService.instance.checkUpdate() } } }
        cutShort.close()
        assertTrue(list.exceptionOrNull() is IOException)
        // After the failure, the process is bound to the Wi-Fi network again.
        assertEquals(wifi, connectivity.boundNetworkForProcess)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the guide's page is drawn for real
    fun informationAndUsageGuideOpen() {
        val home = home()
        home.findViewById<View>(R.id.buttonInformation).performClick()
        val info = Robolectric.buildActivity(RelatedInformationActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(info.findViewById<TextView>(R.id.viewAppVersion).text.startsWith("V"))
        home.findViewById<View>(R.id.buttonUseTeaching).performClick()
        val guide = Robolectric.buildActivity(UseTeachingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val pdf = guide.findViewById<PDFView>(R.id.pdfView)
        assertTrue(runUntil { pdf.pageCount == 1 && darkPixels(pdf) > 100 }) // help.pdf's text on screen
        guide.findViewById<View>(R.id.backView).performClick()
        // The back view finishes the guide screen.
        assertTrue(guide.isFinishing)
    }
}
