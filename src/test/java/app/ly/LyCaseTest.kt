/*
 * Runs LyCase through the CameraTest harness under Robolectric against the camera object, which
 * serves files, events and uploads. call runs a suspend call to its result, idleUntil waits for a
 * condition, and events records what the case reports. The tests cover connecting, recording,
 * photos, camera switching, file listing and deletion, settings, uploads and refusals, listener
 * binding, and media sorting.
 */
package app.ly

import androidx.lifecycle.Lifecycle
import app.album.MediaFileHelper
import app.device.ChipType
import app.device.ProgressListener
import app.download.UploadProgressListener
import app.download.md5
import host.CameraStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import m.mifan.acase.core.Case
import m.mifan.acase.core.Media
import mode.ModeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.CameraTest
import java.io.File

/**
 * Robolectric gives the case real Android classes, such as the cache directories and lifecycles,
 * on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class LyCaseTest : CameraTest(CameraStandIn.Family.LY, "192.168.1.254") {

    /**
     * Type 2 is the recordings list. The later tests use 1 for photos and 3 for EMR files.
     */
    private fun movies() = call { case.getMediaFiles(2, 0) }

    @Test
    fun connectReadsProductAndFindsNewerCachedFirmware() {
        val cache = MediaFileHelper.getCacheDirectory()
        val newer = File(cache, "fw_V1.0-9_K3.bin").apply { writeText("new") }
        File(cache, "fw_V1.0-0_K3.bin").writeText("old")
        File(cache, "fw_V0.9-9_K3.bin").writeText("older, larger suffix")
        File(cache, "fw_V9.0-9_X1.bin").writeText("other model")
        assertTrue(case is LyCase)
        val info = call { case.getStatus() }!!
        assertEquals("K3", info.version)
        assertEquals("1", info.mode)
        assertEquals(ChipType.Ly, info.chip)
        assertEquals(listOf(newer.absolutePath), info.needUpdateFW)
        // Connecting is expected to store the firmware models "K3" and "K3R" in ModeStore.
        assertTrue(ModeStore.instance.getFwModes().containsAll(listOf("K3", "K3R")))
        assertEquals("K3" to "12", call { case.getEDogVersion() })
    }

    @Test
    fun recordingStartsAndStopsWithEventsAndTime() {
        call { case.getStatus() }
        val socket = GlobalScope.launch(Dispatchers.IO) { case.startCameraEvent() }
        assertTrue(idleUntil { camera.eventClients() == 1 })
        val before = movies().size

        assertTrue(call { case.setModeWork("1", true) })
        // The socket path must report exactly one result: success, working, action 1.
        assertTrue(events.socketShutter.single().let { it.success && it.work && it.action == 1 })
        assertTrue(idleUntil { events.shutter.any { it.work } })
        // Lets more than a second of recording pass, so the loop time reaches at least 1.
        Thread.sleep(1100)
        assertTrue(call { case.getLoopRecordTime() } >= 1)
        assertTrue(call { case.getWorkState() }!!.recording)

        assertTrue(call { case.setModeWork("1", false) })
        assertTrue(idleUntil { events.shutter.any { !it.work } })
        // Stopping resets the loop time to 0 and leaves at least one more movie listed.
        assertEquals(0, call { case.getLoopRecordTime() })
        assertTrue(movies().size > before)
        call { case.releaseResources() }
        // releaseResources must also end the event coroutine.
        assertTrue(idleUntil { socket.isCompleted })
    }

    @Test
    fun photoModeTakesAPhoto() {
        call { case.getStatus() }
        val photos = call { case.getMediaFiles(1, 0) }.size
        // Switching to "0" is photo mode, and one capture adds exactly one photo file.
        assertTrue(call { case.switchMode("0") })
        assertEquals("0", case.getModeValue())
        assertTrue(call { case.capture("0", true) })
        assertEquals(photos + 1, call { case.getMediaFiles(1, 0) }.size)
    }

    @Test
    fun switchesToTheRearCamera() {
        // Both the case and the camera must agree on camera 1 afterwards.
        assertTrue(call { case.switchCamera(1) })
        assertEquals(1, call { case.getCameraId() })
        assertEquals(1, camera.cameraId)
    }

    @Test
    fun listsAndDeletesFilesOnTheCamera() {
        val list = movies()
        assertTrue(list.isNotEmpty())
        assertTrue(list.all { it.path.startsWith("http://127.0.0.1/Movie/") && it.isMediaItemVideo })
        assertTrue(call { case.getMediaFiles(3, 0) }.all { it.isEmrVideo })
        val gone = list.first()
        // Deletion must remove the file on the camera and from the next listing.
        assertTrue(call { case.deleteFile(gone.path) })
        assertFalse(File(camera.rootDir, "Movie/${gone.fileName}").exists())
        assertTrue(movies().none { it.path == gone.path })
        // A path outside the camera's files, here a local missing file, gives false.
        assertFalse(call { case.deleteFile(File(app.filesDir, "DCIM/INNOVV/missing.MP4").path) })
    }

    @Test
    fun changesASettingAndBuildsTheSettingsList() {
        // The new value must read back through getModeParams.
        assertTrue(call { case.setOption("2003", "2") })
        assertEquals("2", call { case.getModeParams("") }["2003"])
        assertEquals(180, case.getMaxLoopTime())
        val items = call { case.loadPreferencesResult(app) }.data!!
        val keys = items.map { it.key }
        // The settings list must hold camera keys, the combined key "3003:3004", and app entries
        // such as clean_cache.
        assertTrue(keys.containsAll(listOf("2002", "2003", "3003:3004", "sync_time", "clean_cache", "local_album_path")))
        assertEquals("2", items.first { it.key == "2003" }.getCurrentValue())
    }

    @Test
    fun uploadsFirmwareAndEDogFiles() {
        // 3000 bytes give the progress callback several reads. Result code 0 means accepted.
        val fw = File(app.cacheDir, "fw_V1.0-9_K3.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        var progress = 0L
        val result = call { case.uploadFirmware(fw, 1, 0, ProgressListener { read, _, _ -> progress = read }) }
        assertEquals(0, result.first)
        assertTrue(progress > 0)
        val edog = File(app.cacheDir, "edog_K3_13.csv").apply { writeText("1,2,3\n") }
        assertEquals(0 to "", call { case.uploadEdogFile(edog, object : UploadProgressListener { override fun onProgress(progress: Long, total: Long) {} }) })
        // The camera must hold byte-identical copies of both files, compared by MD5.
        assertEquals(setOf(fw.md5(), edog.md5()), camera.uploadedFiles().map { it.md5() }.toSet())
    }

    @Test
    fun uploadIsRefusedWithoutCardOrWhileBusy() {
        val fw = File(app.cacheDir, "fw_V1.0-9_K3.bin").apply { writeText("fw") }
        // With the upgrade state at 3 the upload returns 3. Once the card is removed, the result
        // is 2 even though the upgrade state is still 3, so the card is checked first.
        camera.setUpgradeState(3)
        assertEquals(3, call { case.uploadFirmware(fw, 1, 0) { _, _, _ -> } }.first)
        camera.setSdCard(false)
        assertEquals(2, call { case.uploadFirmware(fw, 1, 0) { _, _, _ -> } }.first)
        assertTrue(movies().isEmpty())
        // Without a card, recording fails and reports error code 2 on the socket path.
        assertFalse(call { case.setModeWork("1", true) })
        assertEquals(2, events.socketShutter.single().errorCode)
    }

    @Test
    fun aListenerBoundAfterAClearOutlivesTheFirstOwner() {
        case.clearListener()
        val screen = CameraTest.Events()
        assertTrue(case.bindEvent(screen, screen))
        // Destroying the harness's own owner must not drop the listener bound after clearListener.
        events.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        case.sendShutterResult(Case.ShutterResult(1, true, true, 1))
        assertEquals(1, screen.shutter.size)
    }

    @Test
    fun filesMonthsApartSortByDate() {
        val old = Media().apply { date = 1_600_000_000_000 }
        // Thirty days in milliseconds, 2592000000, after the first date. Sorting must put the
        // earlier date first.
        val new = Media().apply { date = old.date + 30L * 24 * 3600 * 1000 }
        assertEquals(listOf(old, new), listOf(new, old).sorted())
    }
}
