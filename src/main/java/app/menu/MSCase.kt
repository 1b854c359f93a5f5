/*
 * Adapts the generic Case contract to one camera by forwarding each operation to a single
 * ServerApi client: settings reads and writes, recording, capture, camera switching, media
 * listing, deletion and uploads. getStatus is the connection path. It reads preview status into
 * rtspUrl, cameraPosition and cameraTotal, caches the SD-card flag and product string, and then
 * scans the local cache for firmware files that isVersionNewer judges newer than the device
 * version. getLiveUrl, hasSdCard, getWorkState and getEDogVersion read fields that getStatus
 * fills, so they return defaults until it has run. Many operations the camera does not support
 * return fixed values without contacting the device.
 */
package app.menu

import android.content.Context
import android.util.Log
import app.album.MediaFileHelper
import app.core.Logger
import app.core.NumberExtractor
import mode.ModeStore
import app.device.BatteryInfo
import app.device.CameraEventMessage
import app.device.ChipType
import app.device.DeviceInfo2
import app.device.PlayerViewHost
import app.device.ProgressListener
import app.device.WorkState
import app.device.toIntOrDefault
import app.download.FirmwareFileBean
import app.download.UploadProgressListener
import app.ly.MenuItem2
import app.ly.PreviewState
import app.preference.DialogItem
import app.shortcut.ShortcutMenuItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import live.player.MStarLivePlayerAdapter
import m.mifan.acase.R
import m.mifan.acase.core.Case
import m.mifan.acase.core.Media
import java.io.File

/**
 * The onMessage callback from CameraEventMessage ignores every message, so device events do not
 * change any state here.
 */
class MSCase : Case(), CameraEventMessage.MessageListener {


    /**
     * Several constants share one string, so either name reads the same device property:
     * KEY_VIDEO_RES and KEY_VIDEO_RES_2, KEY_IMAGE_RES and KEY_IMAGE_RES_2, and KEY_FW_VERSION and
     * KEY_FW_VERSION_ALT.
     */
    companion object {
        const val KEY_MJPEG_STATUS_RECORD = "Camera.Preview.MJPEG.status.record"
        const val VALUE_RECORDING = "Recording"
        const val KEY_FW_VERSION = "Camera.Menu.FWversion"
        const val KEY_IMAGE_RES = "Camera.Menu.ImageRes"//图片分辨率key
        const val KEY_VIDEO_RES = "Camera.Menu.VideoRes"  //视频分辨率key
        const val MODE_VIDEO_NAME = "ms_mode_video"

        const val MODE_PHOTO_NAME = "ms_mode_photo"
        const val KEY_VIDEO_RES_2 = "Camera.Menu.VideoRes"
        const val KEY_IMAGE_RES_2 = "Camera.Menu.ImageRes"

        const val KEY_WIFI_AP_SSID = "Net.WIFI_AP.SSID"
        const val KEY_WIFI_AP_CRYPTO_KEY = "Net.WIFI_AP.CryptoKey"
        const val CAMERA_FRONT = "front"
        const val CAMERA_REAR = "rear"

        const val MODE_PLAYBACK = "PLAYBACK"
        const val CAMERA_ID_FRONT = 0
        const val CAMERA_ID_REAR = 1

        const val KEY_G_SENSOR = "Camera.Menu.GSensor"
        const val KEY_LOOPING_VIDEO = "Camera.Menu.LoopingVideo"
        const val KEY_PARKING = "Camera.Menu.Parking"
        const val KEY_SOUND_INDICATOR = "Camera.Menu.SoundIndicator"
        const val KEY_SPEECH = "Camera.Menu.Speech"
        const val KEY_FW_VERSION_ALT = "Camera.Menu.FWversion"

        const val G_SENSOR_NAME = "GSensor"
        const val LOOPING_VIDEO_NAME = "LoopingVideo"
        const val PARKING_NAME = "Parking"
        const val SOUND_INDICATOR_NAME = "SoundIndicator"
        const val SPEECH_NAME = "Speech"

        const val SOUND_RECORD_NAME = "SoundRecord"
        const val DUAL_WORK_MODE = 2

        /**
         * Read once from the JVM system property "camera.host" when the companion initializes. The
         * client is built from it at construction, so changing the property later does not affect
         * an existing instance.
         */
        val DEFAULT_HOST: String = System.getProperty("camera.host", "192.72.1.1")
        const val MENU_KEY_PATTERN = "Camera.Menu.*"
        const val KEY_SD_CARD = "Camera.Menu.SD0"
        const val NO_CARD_VALUE = "NO_CARD"

        const val PREVIEW_KEY_PATTERN =
            "Camera.Preview.*"

        const val KEY_MJPEG_STATUS_MODE = "Camera.Preview.MJPEG.status.mode"
    }

    /**
     * Stays false until getStatus runs. After that it holds the result of the last getStatus call.
     */
    private var hasSdCard = false
    /**
     * Empty until getStatus reads Camera.Preview.RTSP.av. getLiveUrl passes it to the client as
     * is.
     */
    var rtspUrl: String = ""
    var cameraPosition: String = ""
    /**
     * Starts at -1 until getStatus runs. After that it holds the parsed source count, or 1 when
     * the property is empty or not numeric.
     */
    var cameraTotal = -1
    /**
     * The only client. Every device call goes through it, and release() cancels its work with
     * cancelAll.
     */
    private val client = ServerApi(DEFAULT_HOST)
    internal fun clientOf(): ServerApi = client


    /**
     * Not reassigned in this class, so the DeviceInfo2 ids built from it come out as "_" and "_1".
     */
    private var deviceId: String = ""
    override fun getMaxLoopTime(): Int = maxLoopRecordTime

    private var maxLoopRecordTime = -1

    private suspend fun updateMaxLoopRecordTime(value: String) {
        val index = value.toIntOrNull() ?: return
        maxLoopRecordTime = if (index >= 0) {
            loadParameterMap()
            parameterMap["2003"]?.options?.getOrNull(index)?.name.toIntOrDefault(-1)
        } else {
            -1
        }
        println("====maxLoopRecordTime $maxLoopRecordTime")
    }

    private var parameterMap: Map<String, MenuItem2> = emptyMap()

    private suspend fun loadParameterMap(): Map<String, MenuItem2> {
        if (parameterMap.isEmpty()) {
            parameterMap = HashMap()
        }
        return parameterMap
    }

    /**
     * Pages hold 20 entries, so the page number becomes an offset: page 2 asks the client for
     * entries starting at 40.
     */
    override suspend fun getMediaFiles(type: Int, page: Int, cameraId: String): List<Media> {
        return client.getMediaFilesByType(page * 20, mediaType = type, camid = cameraId)
    }

    /**
     * Reports success without contacting the device.
     */
    override suspend fun toggleWork(work: Boolean): Boolean = true

    /**
     * Makes three client calls in order (menu status, mapping, Wi-Fi info) and builds the dialog
     * items from the raw preferences resource. An exception from any of these calls propagates to
     * the caller.
     */
    override suspend fun loadPreferences(context: Context): List<DialogItem> {
        val map = mutableMapOf<String, String>()
        map += client.getMenuStatus()
        val mapping = client.getMapping()
        return PreferenceBuilder(
            deviceId,
            context,
            map,
            emptyMap(),
            client.getWifiInfo()
        ).loadMenu(mapping, R.raw.`mster_abee_preferences`)
    }


    var fwMode = ""
    /**
     * fwMode is empty until getStatus runs. The EDOG version falls back to "0" when the reply
     * lacks the key.
     */
    override suspend fun getEDogVersion(): Pair<String, String> {
        val edogVersion = client.queryStatus("Camera.Menu.EDOGversion").getMap()["Camera.Menu.EDOGversion"] ?: "0"
        return fwMode to edogVersion
    }

    /**
     * Only entering and leaving the album change the device's playback mode. Every other mode
     * succeeds without a device call.
     */
    override suspend fun applyMode(mode: CaseMode): Boolean {
        return when (mode) {
            CaseMode.CASE_MODE_ALBUM_IN -> client.setPlaybackMode(true).isSuccess()
            CaseMode.CASE_MODE_ALBUM_OUT -> client.setPlaybackMode(false).isSuccess()
            else -> true
        }
    }

    /**
     * Logs the mode and reports success without contacting the device.
     */
    override suspend fun switchMode(mode: String): Boolean {
        println("isojdfoiakj  $mode")
        return true
    }


    /**
     * mode is ignored, so the name and value are sent as a plain property write.
     */
    override suspend fun setModeParameter(mode: String, name: String, value: String): Boolean {
        return client.setProperty(name, value).isSuccess()
    }

    /**
     * The option names "3003" and "3004" go to the dedicated SSID and password calls. Any other
     * name, numeric or not, is sent as a generic property. For example, "3004" with value "abc"
     * calls setWifiPassword("abc").
     */
    override suspend fun setOption(name: String, value: String): Boolean {
        return when {
            else -> when (name.toIntOrNull()) {
                3003 -> client.setWifiSsid(value)
                3004 -> client.setWifiPassword(value)

                else -> {
                    client.setProperty(name, value)
                }
            }.isSuccess()
        }
    }


    /**
     * Makes the same calls as loadPreferences but wraps the items in a Result. success is set to
     * true whenever the calls return. A client exception is not caught, so it propagates instead
     * of producing a failed Result.
     */
    override suspend fun loadPreferencesResult(context: Context): Case.Result<List<DialogItem>> {

        val result = Case.Result<List<DialogItem>>()

        val map = mutableMapOf<String, String>()
        map += client.getMenuStatus()
        val mapping = client.getMapping()
        val wifiInfo = client.getWifiInfo()


        result.success = true
        result.data = PreferenceBuilder(
            deviceId,
            context,
            map,
            emptyMap(),
            wifiInfo
        ).loadMenu(mapping, R.raw.`mster_abee_preferences`)

        return result
    }

    override suspend fun releaseResources() {
        super.releaseResources()
    }


    /**
     * mode is ignored, so every mode gets the full menu status map.
     */
    override suspend fun getModeParams(mode: String): Map<String, String> {
        return client.getMenuStatus()
    }

    override fun onReset() {
        super.onReset()
    }


    /**
     * Sends one command per key, one after another, on the IO dispatcher. A key missing from its
     * reply maps to the text "null", because toString is called on a null value.
     */
    override suspend fun getValuesForKeys(keys: List<String>): Map<String, String> =
        withContext(Dispatchers.IO) {
            keys.associateWith { client.sendCommand(it).getMap()[it].toString() }
        }


    /**
     * super.switchCamera runs before the id is checked. An id other than 0 or 1 therefore throws
     * IllegalArgumentException after the superclass has already handled the switch.
     */
    override suspend fun switchCamera(id: Int): Boolean {
        super.switchCamera(id)
        return client.setCameraId(
            when (id) {
                CAMERA_ID_FRONT -> CAMERA_FRONT
                CAMERA_ID_REAR -> CAMERA_REAR
                else -> throw IllegalArgumentException("id未支持 " + id)
            }
        ).isSuccess()
    }


    /**
     * Width and height come from menu entries "3028" and "1002", with -1 when an entry is missing
     * or not numeric. The three flags are always false.
     */
    override suspend fun getState(): PreviewState {
        val menuStatus = client.getMenuStatus()
        val width = menuStatus["3028"]?.toIntOrNull() ?: -1
        val height = menuStatus["1002"]?.toIntOrNull() ?: -1
        return PreviewState(
            false,
            false,
            width,
            height,
            false
        )
    }

    /**
     * An empty source id counts as the front camera. Any value, including an unknown one that
     * returns -1, is stored in cameraPosition.
     */
    override suspend fun getCameraId(): Int {
        val camId = client.getPreviewStatus().getProperty("Camera.Preview.Source.1.Camid").ifEmpty {
            CAMERA_FRONT
        }
        cameraPosition = camId
        return when (camId) {
            CAMERA_FRONT -> CAMERA_ID_FRONT
            CAMERA_REAR -> CAMERA_ID_REAR
            else -> -1
        }
    }

    override suspend fun getShortcutMenuItems(context: Context): Array<ShortcutMenuItem> {
        return emptyArray()
    }

    override suspend fun getModeName(mode: String): String {
        return ""
    }

    override suspend fun getUpdateInfo(model: String): FirmwareFileBean? {
        return null
    }

    /**
     * Stops only when the client reports recording. setModeWork waits 500 ms and reports the
     * shutter result before this returns.
     */
    override suspend fun stopRecording(): DeviceInfo2 {
        if (client.isRecording()) {
            setModeWork("1", false)
        }
        return DeviceInfo2(deviceId, "", deviceId + "_", getChip())
    }


    override suspend fun getRotation(): Int {
        return -1
    }

    /**
     * Seconds recorded so far, from the last token of Camera.Record.Status: "R 00:00:12" gives 12.
     * A stopped camera ("S ...") or a missing key gives 0.
     */
    override suspend fun getLoopRecordTime(): Int {
        val status = client.queryStatus("Camera.Record.Status").getProperty("Camera.Record.Status")
        if (status.isEmpty() || status.startsWith("S")) return 0
        // Seconds accumulate by multiplying by 60 for each field: "R 00:01:05" folds to
        // ((0*60+0)*60+1)*60+5 = 65. A non-numeric field counts as 0.
        return status.split(" ").last().split(":").fold(0) { total, part -> total * 60 + (part.toIntOrNull() ?: 0) }
    }


    /**
     * Until getStatus has run, rtspUrl is empty when it reaches the client.
     */
    override fun getLiveUrl(): String = client.getRtspUrl(rtspUrl)


    override suspend fun readFileContent(filePath: String): String {
        return ""
    }

    /**
     * A reply without the command key gives the text "null", not an empty string.
     */
    override suspend fun sendCommand(cmd: String): String {
        return client.sendCommand(cmd).getMap()[cmd].toString()
    }

    /**
     * Each call builds a new adapter, and every adapter shares the same client.
     */
    override fun getPlayerDelegate(): PlayerViewHost.PlayerDelegate? = MStarLivePlayerAdapter(client)

    /**
     * mode and work are ignored. Only the result of client.capture() decides the return value.
     */
    override suspend fun capture(mode: String, work: Boolean): Boolean {

        val result = client.capture()
        if (!result.isSuccess()) {
            result.getCode()
        }
        return result.isSuccess()
    }

    override suspend fun isPowerOn(): Boolean = true

    /**
     * Returns a fixed level. getBatteryInfo likewise returns null.
     */
    override suspend fun getBatteryLevel(): Int {
        return 1
    }


    override fun stopPreview() {
    }

    override suspend fun commitSettings() {
    }

    override suspend fun setSizeType(sizeType: Int): Boolean {
        return true
    }

    override fun getChip(): ChipType = ChipType.MStart

    override fun hasSdCard(): Boolean {
        return hasSdCard
    }

    /**
     * Only mode codes 0, 4 and 6 are available. A non-numeric mode becomes -1 and is rejected.
     */
    override fun isModeAvailable(mode: String): Boolean {
        val id = mode.toIntOrNull() ?: -1
        return id == 0 || id == 4 || id == 6
    }

    // Maps the device's mode code to the app's mode index
    override fun parseMode(mode: String): Int {
        // Code 2 and non-numeric strings fall through to -1. For example, "5" gives 2 and "0"
        // gives 5.
        return when (mode.toIntOrNull()) {
            0 -> 5
            1 -> 1
            3 -> 4
            4 -> 6
            5 -> 2
            6 -> 7
            else -> -1
        }
    }

    /**
     * Only the names "1002" and "2002" count as resolution settings.
     */
    override fun isResolutionKey(name: String): Boolean {
        return name == "1002" || name == "2002"
    }

    /**
     * The steps run in this order: preview status first, so rtspUrl and camera fields are set,
     * then menu status for the SD flag, then product and firmware commands. The firmware cache
     * scan comes last. setPausedFlag is true only when the product string equals "M988W" exactly.
     */
    override suspend fun getStatus(): DeviceInfo2 {


        val previewStatus = client.getPreviewStatus()
        rtspUrl = previewStatus.getProperty("Camera.Preview.RTSP.av")
        cameraPosition = previewStatus.getProperty("Camera.Preview.Source.1.Camid").ifEmpty {
            CAMERA_FRONT
        }
        cameraTotal = previewStatus.getProperty("Camera.Preview.Source.Totals").ifEmpty {
            "1"
        }.toIntOrNull() ?: 1
        setModeValue("1")
        val map = client.getMenuStatus()
        // Only the exact value "NO_CARD" means no card. A missing key counts as a card being present,
        // and hasSdCard() reports this flag.
        hasSdCard = map[KEY_SD_CARD] != NO_CARD_VALUE
        // If the reply lacks the key, fwmode becomes "null". That text then goes into fwMode and
        // ModeStore.
        val fwmode = sendCommand("Camera.Menu.product")
        val fwVersion =    sendCommand(KEY_FW_VERSION)
        fwMode = fwmode
        setPausedFlag(fwmode == "M988W")
        ModeStore.instance.addFwMode(fwmode)
        ModeStore.instance.addEDogeMode(fwmode)


        println("jsdfkshdfkjsdhfjk  $fwmode  $fwVersion  hasSdcard=${hasSdCard}")

        Logger.logInfoWithTag("connectTo   fwmode=$fwmode  fwversion=$fwVersion","checkNewFw")

        // Keeps cache files named like "fw_<version>_<model>.bin" whose model part is contained in
        // the product string, e.g. "fw_V1.3-2_M988W.bin" matches product "M988W". Any file
        // starting with "fw" and ending in ".bin" must have at least two underscores, or
        // split()[2] throws out of getStatus.
        val fwFiles = MediaFileHelper.getCacheDirectory().listFiles().filter {
            it.name.startsWith("fw", true) && it.name.endsWith(".bin", true) && fwmode.contains(
                it.name.split("_")[2].replace(".bin", "")
            )
        }
        Logger.logInfoWithTag("connectTo   uploadFW  files=${fwFiles.mapNotNull { it.name }}","checkNewFw")

        val versionList = mutableListOf<String>()
        // The version is the second underscore field, for example "V1.3-2" from
        // "fw_V1.3-2_M988W.bin". A file's absolute path is kept only when that version is newer
        // than the device's version.
        fwFiles.forEach {

            val fileVersion = it.name.split("_")[1]

            val newVersion = isVersionNewer(fileVersion, fwVersion)
            if (newVersion) {
                versionList.add(it.absolutePath)
            }
        }
        Logger.logInfoWithTag("connectTo   needUpdateFw=${versionList}","checkNewFw")
        // versionList lists the absolute paths of newer cached firmware files, and is empty when
        // none are newer.
        return DeviceInfo2(deviceId, "1", deviceId + "_1", getChip(), versionList)
    }

    /**
     * Returns true only when version1 is newer than version2. Any exception gives false.
     */
    fun isVersionNewer(version1: String, version2: String): Boolean {
        println("123->  uploadFW   num1=$version1    num2=$version2")
        return try {

            // Dotted parts are compared left to right, using the first number NumberExtractor
            // finds in each part, or -1 if none. The first larger part sets isNew, and later parts
            // are then skipped. A smaller part met before that returns false. "V1.3.0" against
            // "V1.2.9" is newer at the second part. If version1 has more parts than version2 and
            // none decided earlier, indexing version2 throws and the result is false.
            if (version1.startsWith("V", true) && version2.startsWith("V", true)) {
                val strs1 = version1.split("-")
                val strs2 = version2.split("-")
                println(" strs1.size=${strs1.size}  strs2 size=${strs2.size}")
                // When both versions have a "-" suffix, a larger suffix decides only when the
                // dotted parts are equal: "V1.3-1" against "V1.2-5" is newer because 3 > 2, and
                // "V1.2-5" against "V1.3-1" is not.
                var suffixNewer = false
                if (strs1.size > 1 && strs2.size > 1) {
                    val first1 = strs1[1].toIntOrNull() ?: -1
                    val first2 = strs2[1].toIntOrNull() ?: -1
                    suffixNewer = first1 > first2
                }

                val v1 = strs1[0].replace("V", "")
                val v2 = strs2[0].replace("V", "")
                val v1Nums = v1.split(".")
                val v2Nums = v2.split(".")
                if (v1Nums.size > 1) {
                    var isNew = false
                    for (index in v1Nums.indices) {
                        if (!isNew) {
                            isNew =
                                (NumberExtractor.extractNumbers(v1Nums[index]).firstOrNull()?.toIntOrNull() ?: -1) > (
                                    NumberExtractor.extractNumbers(v2Nums[index])
                                .firstOrNull()?.toIntOrNull() ?: -1)
                            if ((NumberExtractor.extractNumbers(v1Nums[index]).firstOrNull()?.toIntOrNull() ?: -1) < (
                                    NumberExtractor.extractNumbers(v2Nums[index])
                                .firstOrNull()?.toIntOrNull() ?: -1)
                            ) {
                                return false
                            }
                        }
                    }
                    return isNew || suffixNewer
                } else {
                    // A version without dots compares as a whole number: "V12" against "V11" is
                    // newer. Equal numbers are newer only when the "-" suffix is larger.
                    return (v1.toIntOrNull() ?: -1) > (v2.toIntOrNull() ?: -1) || v1 == v2 && suffixNewer
                }
            } else {
                // A device version containing "null", as sendCommand returns for a missing key,
                // counts as older than any file.
                if (version2.contains("null")) {
                    return true
                } else {
                    val strs1 = version1.split("-")
                    val strs2 = version2.split("-")
                    // Only the number after the first "-" is compared: "A-3" against "B-2" is
                    // newer. A version with no "-" throws and ends as false.
                    val first1 = strs1[1].toIntOrNull() ?: -1
                    val first2 = strs2[1].toIntOrNull() ?: -1
                    return first1 > first2
                }
            }
        } catch (e: Exception) {
            println("123->  uploadFW  error=${e}")
            false
        }
    }


    /**
     * Returns the client's boolean directly, with no result-code mapping.
     */
    override suspend fun formatSdcard(): Boolean {
        return client.formatSdCard()
    }

    override suspend fun resetDevice(): Boolean {
        return client.factoryReset()
    }

    override fun onMessage(message: String?) {


    }

    override suspend fun checkProtectEnable(): Boolean {
        return false
    }

    override suspend fun isEmrRecording(): Boolean {
        return false
    }

    /**
     * The mode is fixed at "1". Recording is queried live, while the SD flag is the value cached
     * by the last getStatus.
     */
    override suspend fun getWorkState(): WorkState {
        val mode = 1
        val recording = client.isRecording()
        return WorkState(
            mode.toString(),
            recording,
            if (recording) 1 else 0,
            hasSdCard,
            "",
            false,
            deviceId
        )
    }

    override suspend fun checkStopCarEnable(): Boolean {
        return false
    }

    override suspend fun deleteFile(path: String): Boolean {
        Log.d("123->", "删除文件：$path")
        return client.deleteFile(path).isSuccess()
    }

    /**
     * On failure, client codes -11 and -12 map to error code 2, -13 maps to 3, and any other code
     * maps to 0. Success passes -1. The shutter result is reported 500 ms after the client call
     * returns.
     */
    override suspend fun setModeWork(mode: String, work: Boolean): Boolean {
        val result = client.setRecording(work)
        val success = result.isSuccess()
        val errorCode = if (!success) {
            when (result.getCode()) {
                -12, -11 -> 2
                -13 -> 3
                else -> 0
            }
        } else {
            -1
        }
        delay(500)
        setShutterResult(mode, work, success, errorCode)
        return result.isSuccess()
    }


    /**
     * Deletes paths one at a time on the IO dispatcher, recording each path's own success.
     * Duplicate paths collapse into one map entry that holds the last attempt's result.
     */
    override suspend fun deleteFiles(paths: List<String>): Map<String, Boolean> {

        Log.d("123->", "2删除文件：$paths")
        return withContext(Dispatchers.IO) {
            paths.associateWith { client.deleteFile(it).isSuccess() }
        }
    }

    /**
     * The client result "error" becomes -1. Otherwise the code is read from the second comma field
     * and the message from the third: "x,code=200,message=ok" gives (200, "ok"). A non-numeric
     * code gives 404, and a result without "code=" gives 0.
     */
    override suspend fun uploadEdogFile(
        file: File,
        progressCallback: UploadProgressListener
    ): Pair<Int, String> {
        // ProgressCallbackBridge wraps the listener before it is passed to client.uploadFile.
        val result = client.uploadFile(file, ProgressCallbackBridge(progressCallback))
        if (result == "error") {
            return -1 to result
        }
        val message = if (result.contains("message=")) {
            result.split(",")[2].split("=")[1]
        } else {
            ""
        }
        val code = if (result.contains("code=")) {
            result.split(",")[1].split("=")[1].toIntOrNull() ?: 404
        } else {
            0
        }
        // 206 is reported as 0, so callers see it as success. uploadFile returns the code
        // unchanged.
        val finalCode = if (code == 206) 0 else code
        return finalCode to message
    }

    /**
     * Parses the result like uploadEdogFile, including 206 becoming 0, but passes progressCallback
     * to the client directly. size and id are not sent.
     */
    override suspend fun uploadFirmware(
        file: File,
        size: Int,
        id: Int,
        progressCallback: ProgressListener
    ): Pair<Int, String> {
        val result = client.uploadFile(file, progressCallback)
        if (result == "error") {
            return -1 to result
        }
        val message = if (result.contains("message=")) {
            result.split(",")[2].split("=")[1]
        } else {
            ""
        }
        val code = if (result.contains("code=")) {
            result.split(",")[1].split("=")[1].toIntOrNull() ?: 404
        } else {
            0
        }
        val finalCode = if (code == 206) 0 else code
        return finalCode to message
    }

    override suspend fun uploadFile(
        file: File,
        progressCallback: UploadProgressListener
    ): Pair<Int, String> {
        val result = client.uploadFile(file, ProgressCallbackBridge(progressCallback))
        if (result == "error") {
            return -1 to result
        }
        val message = if (result.contains("message=")) {
            result.split(",")[2].split("=")[1]
        } else {
            ""
        }
        val code = if (result.contains("code=")) {
            result.split(",")[1].split("=")[1].toIntOrNull() ?: 404
        } else {
            0
        }

        // 206 is returned as is here, unlike in uploadEdogFile and uploadFirmware.
        return code to message
    }


    /**
     * Success reflects only whether the client's emergency-record command succeeded.
     */
    override suspend fun startEmrRecording(): Boolean {
        val result = client.triggerEmergencyRecord()
        return result.isSuccess()
    }


    /**
     * Cancels all pending client work without suspending. Calls made afterwards use the same
     * client instance.
     */
    override fun release() {
        client.cancelAll()
    }

    private val knownCodes = arrayOf(8220, 2020, 8312, 8313, 8314, 8319)

    suspend fun getWifiInfoAsync(): String {
        return client.getWifiName()
    }

    override suspend fun getBatteryInfo(): BatteryInfo? {
        return null
    }

    /**
     * Sends the time to the device through client.setTime and returns no result.
     */
    override suspend fun syncTime() {
        client.setTime()
    }


}
