package app.menu

import app.album.MediaFileHelper
import app.device.ChipType
import app.download.md5
import app.preference.SwitchPreference
import host.CameraStandIn
import m.mifan.acase.R
import mode.ModeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.CameraTest
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MSCaseTest : CameraTest(CameraStandIn.Family.MSTAR, "192.72.1.1") {

    /**
     * Lists media of one type from index 0 in the named folder. The folder name "reardir" gives
     * the rear camera's files.
     */
    private fun list(type: Int, dir: String = "dir") = call { case.getMediaFiles(type, 0, dir) }

    @Test
    fun connectReadsStatusProductAndCachedFirmware() {
        // Of three cached files only V1.0-9 is expected in needUpdateFW. V1.0-0 loses on the
        // number after the dash, and V0.9-9 loses on the version despite its larger suffix.
        val newer = File(MediaFileHelper.getCacheDirectory(), "fw_V1.0-9_M988W.bin").apply { writeText("new") }
        File(MediaFileHelper.getCacheDirectory(), "fw_V1.0-0_M988W.bin").writeText("old")
        File(MediaFileHelper.getCacheDirectory(), "fw_V0.9-9_M988W.bin").writeText("older, larger suffix")
        assertTrue(case is MSCase)
        val info = call { case.getStatus() }!!
        assertEquals(ChipType.MStart, info.chip)
        assertEquals(listOf(newer.absolutePath), info.needUpdateFW)
        assertTrue(case.hasSdCard())
        assertTrue(case.isPaused())
        assertTrue(case.getLiveUrl().endsWith("/LiveRTSP/av1"))
        // Connecting records the product name M988W among the firmware modes.
        assertTrue(ModeStore.instance.getFwModes().contains("M988W"))
        camera.setEdog(false)
        assertEquals("M988W" to "0", call { case.getEDogVersion() })
    }

    @Test
    fun recordsAndPollsTheRecordingTime() {
        call { case.getStatus() }
        assertTrue(call { case.setModeWork("1", true) })
        // Starting to record fires exactly one shutter event, marked both successful and working.
        assertTrue(events.shutter.single().let { it.success && it.work })
        // Over a second of real time lets the polled loop time reach at least 1. After stopping it
        // reads 0.
        Thread.sleep(1100)
        assertTrue(call { case.getLoopRecordTime() } >= 1)
        assertTrue(call { case.getWorkState() }!!.recording)
        assertTrue(call { case.setModeWork("1", false) })
        assertEquals(0, call { case.getLoopRecordTime() })
        assertFalse(camera.isRecording)
    }

    @Test
    fun takesPhotoAndEmergencyRecording() {
        val photos = list(StorageConstants.TYPE_PHOTO).size
        // Type 3 lists emergency clips. The count taken first lets the new clip be noticed.
        val events = list(3).size
        assertTrue(call { case.capture("0", true) })
        assertEquals(photos + 1, list(StorageConstants.TYPE_PHOTO).size)
        assertTrue(call { case.startEmrRecording() })
        assertTrue(camera.isEmr)
        camera.setEmrSeconds(0)
        assertTrue(idleUntil { list(3).size > events })
    }

    @Test
    fun switchesFrontAndRearCamera() {
        assertTrue(call { case.switchCamera(1) })
        assertEquals(1, call { case.getCameraId() })
        assertTrue(call { case.switchCamera(0) })
        assertEquals(0, camera.cameraId)
    }

    @Test
    fun playbackListsAndDeletesFiles() {
        // Playback mode is entered before listing and left at the end.
        assertTrue(call { case.applyMode(CaseMode.CASE_MODE_ALBUM_IN) })
        val movies = list(StorageConstants.TYPE_VIDEO)
        // Front movies come as full http URLs under /SD/Normal/F/, and rear ones under
        // /SD/Normal/R/.
        assertTrue(movies.isNotEmpty() && movies.all { it.isMediaItemVideo && it.path.startsWith("http://127.0.0.1/SD/Normal/F/") })
        assertTrue(list(StorageConstants.TYPE_VIDEO, "reardir").all { it.path.contains("/SD/Normal/R/") })
        assertTrue(list(StorageConstants.TYPE_PHOTO).none { it.isMediaItemVideo })
        assertTrue(call { case.deleteFile(movies.first().path) })
        assertTrue(list(StorageConstants.TYPE_VIDEO).none { it.path == movies.first().path })
        // deleteFile takes the path without its host as well as the full URL.
        assertTrue(call { case.deleteFile(movies.last().path.removePrefix("http://127.0.0.1")) })
        assertTrue(list(StorageConstants.TYPE_VIDEO).none { it.path == movies.last().path })
        assertTrue(call { case.applyMode(CaseMode.CASE_MODE_ALBUM_OUT) })
    }

    @Test
    fun settingsMenuChangesAndWifi() {
        // The menu keys include a combined SSID:CryptoKey entry and the local clean_cache item.
        val items = call { case.loadPreferencesResult(app) }.data!!.map { it.key }
        assertTrue(items.containsAll(listOf("LoopingVideo", "Net.WIFI_AP.SSID:Net.WIFI_AP.CryptoKey", "clean_cache")))
        assertTrue(call { case.setOption("LoopingVideo", "5MIN") })
        // setOption takes the bare name, while getModeParams reports it with the Camera.Menu.
        // prefix.
        assertEquals("5MIN", call { case.getModeParams("") }["Camera.Menu.LoopingVideo"])
        assertTrue(call { case.setOption("Net.WIFI_AP.SSID", "NewCam") })
        assertEquals("NewCam", call { (case as MSCase).getWifiInfoAsync() })
        // An unknown setting is refused.
        assertFalse(call { case.setOption("NoSuchSetting", "1") })
        // A reported ON value, fed through the client's mapping and the menu resource, must check
        // the SoundRecord switch.
        val reported = PreferenceBuilder("", app, mapOf("Camera.Menu.SoundRecord" to "ON"), emptyMap())
            .loadMenu(call { (case as MSCase).clientOf().getMapping() }, R.raw.mster_abee_preferences)
        assertTrue((reported.first { it.key == "SoundRecord" } as SwitchPreference).isChecked)
    }

    @Test
    fun uploadsFirmwareAnswered206() {
        val fw = File(app.cacheDir, "fw_V1.0-9_M988W.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        var progress = 0L
        // The first element of the result pair is 0 when the upload went through.
        assertEquals(0, call { case.uploadFirmware(fw, 1, 0) { read, _, _ -> progress = read } }.first)
        assertTrue(progress > 0)
        assertEquals(fw.md5(), camera.uploadedFiles().single().md5())
    }

    @Test
    fun noCardRefusesRecordingWithStorageError() {
        // Without a card, getStatus turns hasSdCard false, and recording is refused with one
        // shutter event carrying errorCode 2.
        camera.setSdCard(false)
        call { case.getStatus() }
        assertFalse(case.hasSdCard())
        assertFalse(call { case.setModeWork("1", true) })
        assertEquals(2, events.shutter.single().errorCode)
    }
}
