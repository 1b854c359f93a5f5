/*
 * Connects the generic Case API to one camera device, with almost every call passed on to a
 * LyProtocol built from the "camera.host" system property or CAMERA_HOST. The init block registers
 * a listener that turns device events into base-class callbacks such as reportMessage,
 * setShutterResult and notifyEmrRecording. getStatus is the connection step: it reads product and
 * firmware versions, picks newer cached firmware files, forces mode "1", and fills the model,
 * maxLoopRecordTime and hasSdCard fields that later calls read. The three upload methods share one
 * pre-check order: SD card, then battery state, then MD5, then the transfer.
 */
package app.ly

import android.content.Context
import android.util.Log
import app.album.MediaFileHelper
import app.core.Logger
import app.device.BatteryInfo
import app.device.ChipType
import app.device.DeviceInfo2
import app.device.PlayerViewHost
import app.device.ProgressListener
import app.device.WorkState
import app.device.parseDuration
import app.download.FirmwareFileBean
import app.download.UploadProgressListener
import app.shortcut.ShortcutMenuItem
import app.menu.CaseMode
import mode.ModeStore
import app.preference.DialogItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import live.player.LivePlayerAdapter
import m.mifan.acase.R
import m.mifan.acase.core.Case
import m.mifan.acase.core.Media
import java.io.File
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.util.Locale

/**
 * Ly 设备的 Case 实现
 */
class LyCase : Case() {

    /**
     * Cached SD card flag, written only by getStatus and getWorkState; hasSdCard() returns it and
     * stays false until one of those has run. getMediaFiles and the upload methods ask the
     * protocol directly instead.
     */
    private var hasSdCard = false

    /** 当前选中的摄像头索引 */
    private var cameraId: Int = -1

    /** 协议通信层 */
    internal val protocol = LyProtocol(System.getProperty("camera.host", CAMERA_HOST))

    /**
     * Model string taken from the "String" tag of the version response in getStatus; stays empty
     * before that, so getWorkState and stopRecording report "" until a connection is made.
     */
    private var model = ""

    /** 菜单项 */
    private var menuItems: Map<String, MenuItem2> = emptyMap()

    /** 获取设备型号 */
    override suspend fun getVersion(): String {
        // getState also calls this on every refresh to choose which parameter decides the feature
        // flag, which costs one device round trip each time.
        return protocol.getVersion()
    }

    override fun hasSdCard(): Boolean {
        return hasSdCard
    }

    override suspend fun setModeParameter(mode: String, name: String, value: String): Boolean {
        return protocol.sendCommandWithValueAsync(name, value).success
    }

    override suspend fun getMediaFiles(type: Int, page: Int, cameraId: String): List<Media> {
        // 设备有卡则切换到Media模式
        if (!protocol.hasSdcard()) {
            // With no card there is nothing to list, so the mode switch below is skipped.
            return emptyList()
        }
        // Listing runs in mode "2", so the switch comes first; its result does not decide whether
        // the listing is attempted.
        switchMode("2")
        return protocol.getMediaFiles(type)
    }

    /** 设置工作状态 */
    override suspend fun toggleWork(work: Boolean): Boolean {
        // Sends command 2015 with 1 for true and 0 for false; the return value is only the
        // device's success flag.
        return protocol.sendCommandWithValueAsync(2015, if (work) 1 else 0).success
    }

    /**
     * Reads current parameter values and supported resolutions on the IO dispatcher, then
     * MenuBuilder turns the raw XML resource into dialog items. The application context is passed
     * so the builder holds no Activity.
     */
    override suspend fun loadPreferences(context: Context): List<DialogItem> {
        val xmlId = R.raw.ly_abee_preferences
        if (xmlId == -1) return emptyList()
        val apx = context.applicationContext
        return withContext(Dispatchers.IO) {
            val mapValues = protocol.getParameterValues().data
            val resolutions = protocol.getAllSupportResolutions().values.toList()
            MenuBuilder(apx, resolutions, mapValues, protocol).loadPreferences(xmlId)
        }
    }

    /** 切换设备工作模式 */
    override suspend fun switchMode(mode: String): Boolean {
        println("===================setWorkMode:" + mode)
        // setModeValue runs only when the device accepts the change, so a failed switch leaves the
        // mode stored in the base Case untouched.
        val setWorkMode = protocol.setWorkMode(mode).success
        Logger.logDebug("protocol.setWorkMode=$setWorkMode   mode=$mode")
        if (setWorkMode) {
            setModeValue(mode)
        }
        return setWorkMode
    }

    /** 应用模式参数配置（空实现） */
    override suspend fun applyMode(mode: CaseMode): Boolean {
        return true
    }

    override suspend fun loadPreferencesResult(context: Context): Case.Result<List<DialogItem>> {
        val result = Case.Result<List<DialogItem>>()
        val xmlId = R.raw.ly_abee_preferences
        if (xmlId == -1) return result
        val apx = context.applicationContext
        // success is set before the device queries; an exception inside the IO block leaves this
        // method by throwing, not through the result object.
        result.success = true
        result.data = withContext(Dispatchers.IO) {
            val mapValues = protocol.getParameterValues().data
            val resolutions = protocol.getAllSupportResolutions().values.toList()
            MenuBuilder(apx, resolutions, mapValues, protocol).loadPreferences(xmlId)
        }
        return result
    }

    override suspend fun releaseResources() {
        // Base-class cleanup runs before the protocol server is stopped.
        super.releaseResources()
        protocol.stopServer()
    }

    /** 获取指定模式的参数表 */
    override suspend fun getModeParams(mode: String): Map<String, String> = protocol.getParameterValues().data

    /** 查询指定参数值 */
    override suspend fun getValuesForKeys(keys: List<String>): Map<String, String> {
        return withContext(Dispatchers.IO) {
            // The whole parameter table is fetched and then filtered. A requested key the device
            // does not report is left out of the map rather than mapped to an empty value.
            protocol.getParameterValues().data.filterKeys { it in keys }
        }
    }

    /** 切换摄像头 */
    override suspend fun switchCamera(id: Int): Boolean {
        // The base switch runs first. The cameraId field changes only when the device accepts the
        // id command, so after a failure it keeps its previous index, which is -1 at start.
        super.switchCamera(id)
        val success = protocol.sendIdCommand(id).success
        if (success) {
            cameraId = id
        }
        return success
    }

    /** 设置单个参数值 */
    override suspend fun setOption(name: String, value: String): Boolean {
        if (name == "2003") {
            // For "2003" the loop length is recomputed from the option index before the value is
            // sent, whatever the send returns; value "1" looks up option 1 of menu "2003" and
            // parses its name as a duration.
            updateMaxLoopRecordTime(value)
        }
        // Names 3003 and 3004 go to the dedicated SSID and password setters. Every other name,
        // including a non-numeric one whose toIntOrNull is null, goes through the generic command.
        return when (name.toIntOrNull()) {
            3003 -> protocol.setWifiSSID(value).success
            3004 -> protocol.setWifiPassword(value).success
            else -> protocol.sendCommandWithValueAsync(name, value).success
        }
    }

    override fun parseMode(mode: String): Int {
        // Maps device mode codes onto the numbers used elsewhere: "0" gives 5 and "4" gives 6,
        // while "2", "7" or "abc" fall to -1.
        return when (mode.toIntOrNull()) {
            1 -> 1
            0 -> 5
            5 -> 2
            4 -> 6
            6 -> 7
            3 -> 4
            else -> -1
        }
    }

    override fun isModeAvailable(mode: String): Boolean {
        // Only 0, 4 and 6 are accepted; a non-numeric mode becomes -1 and is rejected.
        val value = mode.toIntOrNull() ?: -1
        return value == 0 || value == 4 || value == 6
    }

    override fun isResolutionKey(name: String): Boolean {
        return name == "1002" || name == "2002"
    }

    /**
     * Fixed answers with no device query: power is always reported on and, on the next method,
     * rotation is always 0.
     */
    override suspend fun isPowerOn(): Boolean = true

    override suspend fun getRotation(): Int = 0

    /** Called from the heartbeat timer's thread, so the status query is synchronous */
    override fun sendHeartbeat() {
        // The returned card state is discarded; the round trip itself serves as the heartbeat.
        protocol.getCardStateSync()
    }

    override fun getMaxLoopTime(): Int {
        return maxLoopRecordTime
    }

    /**
     * -1 means unknown. It is written only by updateMaxLoopRecordTime, which setOption("2003") and
     * getStatus call.
     */
    protected var maxLoopRecordTime = -1

    /** 获取当前预览状态 */
    override suspend fun getState(): PreviewState {
        // getModeParams ignores its argument, so one full parameter read feeds every field below;
        // a missing or non-numeric entry becomes -1.
        val values = getModeParams("")

        val cameraId = values["3028"]?.toIntOrNull() ?: -1
        val cameraImageSize = values["1002"]?.toIntOrNull() ?: -1
        val mode = values["2016"]?.toIntOrNull() ?: -1
        // Counts as recording only when 2027 parses to a positive number; a missing entry gives
        // -1, so false.
        val isEmrRecording = (values["2027"]?.toIntOrNull() ?: -1) > 0
        val gpsSetting = (values["8003"] ?: "") == "1"
        // GPS is on only when the stored setting 8003 is "1" and the live 8004 query also returns
        // Value "1".
        val gpsValue = protocol.asyncSendCommandWithParam(8004).getTagValue("Value") == "1"
        val gpsEnable = gpsSetting && gpsValue
        // The model is lowercased with the default locale and picks the flag source. Models
        // starting with "k2" or "k3" read 3042, "ik5" reads 8309, and any other model accepts
        // either being "1".
        val model = getVersion()
        Log.d("123->", "机器类型=$model")
        // 不同机型由不同参数决定该状态
        val featureEnable = if (model.lowercase(Locale.getDefault()).startsWith("k2")) {
            (values["3042"] ?: "") == "1"
        } else if (model.lowercase(Locale.getDefault()).startsWith("k3")) {
            (values["3042"] ?: "") == "1"
        } else if (model.lowercase(Locale.getDefault()).startsWith("ik5")) {
            (values["8309"] ?: "") == "1"
        } else {
            (values["3042"] ?: "") == "1" || (values["8309"] ?: "") == "1"
        }
        return PreviewState(featureEnable, gpsEnable, cameraId, cameraImageSize, isEmrRecording)
    }

    /** 发送时钟同步命令 */
    override suspend fun syncTime() {
        // Sends the phone's current wall-clock time in epoch milliseconds.
        protocol.syncTime(System.currentTimeMillis())
    }

    /** 获取当前录像时长 */
    override suspend fun getLoopRecordTime(): Int {
        // Same value getWorkState treats as "recording" when it is above zero.
        return protocol.getRecordTime()
    }


    /** 上传文件到设备 */
    override suspend fun uploadEdogFile(file: File, progressCallback: UploadProgressListener): Pair<Int, String> {
        // uploadEdogFile, uploadFirmware and uploadFile share these result codes: 2 = no SD card, 3 =
        // upgrade state unreadable or 3/4, 1 = failure with a message, 0 = success.
        if (!protocol.hasSdcard()) {
            return Pair(2, "")
        }
        val state = protocol.getBatteryInfo()
        if (!state.success || state.data == 4 || state.data == 3) {
            return Pair(3, "")
        }
        // The whole file is read into memory on the IO dispatcher and hashed as lowercase hex, two
        // digits per byte, so 32 characters. Any failure gives "" and so result code 1.
        val md5 = withContext(Dispatchers.IO) {
            runCatching {
                MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            }.getOrDefault("")
        }
        if (md5.isEmpty()) {
            return Pair(1, "文件MD5计算异常")
        }
        val result = protocol.getUploadUrl()
        if (!result.success) {
            return Pair(1, "获取文件上传地址失败")
        }
        val uploadUrl = result.getTagValue("String")
        val fileName = file.name
        // Drops "fw_" and keeps the text after the last "_": "fw_1.2_abc.bin" becomes
        // "1.2_abc.bin" and then "abc.bin". It is sent under 3041 as "abc.bin*<md5>" before the
        // upload, and that send's result is not checked.
        val prefix = fileName.replace("fw_", "").split("_").last()
        protocol.setFWUploadMd5(3041, prefix + "*" + md5)
        // A thrown upload error becomes code 1 with the exception text instead of leaving the
        // suspend call.
        val uploadResult = try {
            protocol.uploadFileFromUrl(uploadUrl, file, CSV_FILE_NAME, progressCallback)
        } catch (e: Exception) {
            return Pair(1, "文件上传失败，$e")
        }
        Log.d("123->", "upLoadFile  r=${uploadResult.message}")
        if (!uploadResult.success) {
            return Pair(1, "文件上传失败，${uploadResult.message}")
        }
        return Pair(0, "")
    }

    override suspend fun uploadFirmware(file: File, size: Int, id: Int, progressCallback: ProgressListener): Pair<Int, String> {
        if (!protocol.hasSdcard()) {
            return Pair(2, "")
        }
        val state = protocol.getBatteryInfo()
        if (!state.success || state.data == 4 || state.data == 3) {
            return Pair(3, "")
        }
        val calculatedMd5 = withContext(Dispatchers.IO) {
            runCatching {
                MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            }.getOrDefault("")
        }
        if (calculatedMd5.isEmpty()) {
            return Pair(1, "文件MD5计算异常")
        }

        val fileName: String = file.name
        // Removes "fw_" and every "_", then keeps what follows the last "-". For
        // "fw_V1.2-5_abc.bin" this gives "V1.2-5abc.bin" and then "5abc.bin"; "fw_1.2_abc.bin"
        // gives "1.2abc.bin".
        var options = fileName.replace("fw_", "").replace("_", "")
        if (options.contains("-")) {
            options = options.split("-").last()
        }
        val urlResult = protocol.getFWUploadUrl(size, options, id)
        if (!urlResult.success) {
            return Pair(1, "获取文件上传地址失败")
        }
        val uploadUrl = urlResult.getTagValue("String")
        // Built the same way as the prefix in uploadEdogFile, but sent under 3042 here.
        val suffix = fileName.replace("fw_", "").split("_").last()
        val md5 = suffix + "*" + calculatedMd5
        // 上传md5
        protocol.setFWUploadMd5(3042, md5)

        try {
            val uploadFwFile = protocol.uploadFwFile(uploadUrl, file, options, progressCallback)
            // Success is read from the returned text containing "Upload ok end"; that text also
            // comes back as the message with code 0.
            if (uploadFwFile.contains("Upload ok end")) {
                return Pair(0, uploadFwFile) }
            else {
                return Pair(1, "文件上传失败，$uploadFwFile") }
        } catch (e: Exception) {
            return Pair(1, "文件上传失败，$e")
        }

    }

    override suspend fun uploadFile(file: File, progressCallback: UploadProgressListener): Pair<Int, String> {
        if (!protocol.hasSdcard()) {
            return Pair(2, "")
        }
        val state = protocol.getBatteryInfo()
        if (!state.success || state.data == 4 || state.data == 3) {
            return Pair(3, "")
        }
        val md5 = withContext(Dispatchers.IO) {
            runCatching {
                MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            }.getOrDefault("")
        }
        if (md5.isEmpty()) {
            return Pair(1, "文件MD5计算异常")
        }
        // Here the MD5 is not part of the transfer; it is sent afterwards with command 3013 so the
        // device can check the file.
        val uploadResult = try {
            protocol.uploadFile(file, file.name, progressCallback)
        } catch (e: Exception) {
            return Pair(1, "固件上传失败，$e")
        }
        if (!uploadResult.success) {
            return Pair(1, "固件上传失败，${uploadResult.message}")
        }
        // 上传完成后通知设备按 md5 校验并升级
        val upgradeResult = try {
            protocol.asyncSendCommandWithTimeout(3013, str = md5, timeout = 35)
        } catch (e: Exception) {
            return Pair(1, "固件升级失败，$e")
        }
        if (!upgradeResult.success) {
            return Pair(1, "固件升级失败，${upgradeResult.message}")
        }
        return Pair(0, "")
    }

    override suspend fun getShortcutMenuItems(context: Context): Array<ShortcutMenuItem> {
        val cx = context.applicationContext
        val xml = loadMenuXml()
        if (xml.isEmpty()) return emptyArray()
        // Each menu entry becomes a shortcut with its command, a resolved label and the index of
        // every option. An empty menu returns an empty array before the dispatcher switch.
        return withContext(Dispatchers.IO) {
            xml.values.map { item -> ShortcutMenuItem(item.cmd, PrefStringResolver.resolvePrefString(cx, item.name), Array(item.options.size) { item.options[it].index }, "") }.toTypedArray()
        }
    }

    /** 加载菜单配置（只加载一次） */
    private suspend fun loadMenuXml(): Map<String, MenuItem2> {
        // The cache is filled only while empty, so an empty answer from the device is asked for
        // again on the next call.
        if (menuItems.isEmpty()) {
            menuItems = protocol.getAllSupportResolutions()
        }
        return menuItems
    }

    /** 事件监听器 */
    private val eventListener = object : LyProtocol.Listener {
        override fun onStatusChanged(serverWorking: Int) {
        }

        /** 消息回调 */
        override fun onProcessError(message: String) {
            // Device error text is passed on to the base Case's reportMessage.
            reportMessage(message)
        }

        /** 快门结果回调 */
        override fun onWorkModeChanged(mode: Int, work: Boolean) {
            // The event is passed to protocol.consume first, then reported as a shutter result
            // with the mode as a string.
            protocol.consume("cameraEvent onShutterResult:mode=$mode , work=$work")
            setShutterResult(mode.toString(), work, true)
        }

        override fun onWorkStatusChanged(serverWorking: Int) {
            println("===onRecordTimeUpdate:time=$serverWorking")
        }

        override fun onMuteChanged(serverWorking: Boolean) {
        }

        override fun onPhotoCaptured() {
            println("===omCardRemove")
        }

        override fun onLedChanged(serverWorking: Boolean) {
        }

        override fun onVideoStarted() {
            println("===onCameraNumChange")
        }

        override fun onVideoStopped() {
            println("===onCardInsert")
        }

        /** 事件录制状态回调 */
        override fun onCaptureEnabled(isEmr: Boolean) {
            println("===onEmrRecordingChange isEmr=$isEmr")
            // Forwards the event-recording state to the base Case.
            notifyEmrRecording(isEmr)
        }
    }

    init {
        // eventListener is declared above this block, and Kotlin runs initializers in source
        // order, so the listener already exists when it is registered.
        protocol.setListener(eventListener)
    }

    override suspend fun getEDogVersion(): Pair<String, String> {
         return protocol.getEDogVersion()
    }

    internal val statusCodes = arrayOf(8220, 2020, 8312, 8313, 8314, 8319)


    override suspend fun sendCommand(cmd: String): String {
        return ""
    }

    override suspend fun getModeName(mode: String): String {
        return ""
    }

    override suspend fun getUpdateInfo(model: String): FirmwareFileBean {
        return protocol.getUpdateInfo(model)
    }

    @Throws(UnsupportedEncodingException::class)
    override suspend fun readFileContent(filePath: String): String {
        // Delegates to the protocol's getFileInfo; the annotation declares
        // UnsupportedEncodingException for Java callers.
        return protocol.getFileInfo(filePath)
    }

     override suspend fun getBatteryInfo(): BatteryInfo? {
        // No battery data is reported for this device; callers always get null.
        return null
    }

    /**
     * 检查固件版本是否有更新
     * @param num1 待比较的固件版本号
     * @param num2 当前设备固件版本号
     * @return 是否需要更新
     */
    fun needsFirmwareUpdate(num1: String, num2: String): Boolean {
        // Returns true only when num1 is newer than num2. When both start with "V", the dotted
        // numbers are compared first and then the "-" suffix. In all other cases only the "-"
        // suffix is compared. Any exception, such as indexing past the end of a split, makes the
        // result false.
        println("123->  uploadFW   num1=$num1    num2=$num2")
        try {
            val num1HasV = num1.startsWith("V",ignoreCase=true)
            val num2HasV =num2.startsWith("V",ignoreCase=true)
            if (num1HasV && num2HasV) {
                val str1 = num1.split("-")
                val str2 = num2.split("-")
                println(" strs1.size=${str1.size}  strs2 size=${str2.size}")
                // A larger suffix decides only when the dotted numbers are equal, so "V1.0-7"
                // against "V2.0-3" gives false and "V1.0-7" against "V1.0-3" gives true.
                var suffixNewer = false
                if(str1.size>1&&str2.size>1){
                    val intSuffix1 = str1[1].toIntOrNull() ?: -1
                    val intSuffix2 = str2[1].toIntOrNull() ?: -1
                    suffixNewer = intSuffix1 >intSuffix2
                }
                val ver1=str1[0].replace("V","")
                val ver2=str2[0].replace("V","")
                val listStr1 = ver1.split(".")
                val listStr2 = ver2.split(".")
                // The number of parts comes from num1 alone. If num2 has fewer, listStr2[l] throws
                // and the catch returns false: "V1.2.3" against "V1.2" gives false.
                val size = (ver1.split(".")).size
                //比较几位数的版本 如果大于1就是要 逐对比较
                if(  size >1){
                    var hasNew = false
                    // Parts are compared left to right until one is newer. "V1.3" against "V1.2"
                    // gives true, "V1.2" against "V1.10" returns false at 2 < 10, and "V2.0"
                    // against "V1.9" is true after the first part.
                    for( l in 0 until size){
                        if(!hasNew){
                            val ver1Int = listStr1[l].toIntOrNull() ?: -1
                            val ver2Int = listStr2[l].toIntOrNull() ?: -1
                            hasNew =  ver1Int>ver2Int
                            println("123->  bleCheckVersion  hasNew=$hasNew  ver1Int=$ver1Int  ver2Int=$ver2Int")
                            if(ver1Int<ver2Int)return false
                        }
                    }
                    return hasNew || suffixNewer
                }else{
                    // One-part versions: "V3-1" against "V2-9" is true because 3 > 2, and "V2-9"
                    // against "V2-1" is true through the suffix.
                    val ver1Int = ver1.toIntOrNull() ?: -1
                    val ver2Int = ver2.toIntOrNull() ?: -1
                    return  ver1Int>ver2Int || ver1Int == ver2Int && suffixNewer
                }
            }else {
                if (num2.contains("null"))return false
                // P1026-50 P126-52   判断是不是更高版本要取"-"号的后的值 进行比较
                val str1 = num1.split("-")
                val str2 = num2.split("-")
                // Only suffixes are compared and the prefix is ignored: "P1-52" against "P2-50" is
                // true. A num1 without "-" throws at str1[1] and yields false, and an unparsable
                // num2 suffix (-1) also yields false.
                val intSuffix1 = str1[1].toIntOrNull() ?: -1
                val intSuffix2 = str2[1].toIntOrNull() ?: -1
                if(intSuffix2 != -1 &&(intSuffix1 >intSuffix2)){
                    return true
                }
                return  false
            }
        }catch (e: Exception){
            println("123->  uploadFW  error=$e")
            return false
        }
    }

    override suspend fun getStatus(): DeviceInfo2? {
        println("connection2.1===" + System.currentTimeMillis())
        var mode = protocol.getWorkMode()
        println("connection2.2===" + System.currentTimeMillis())
        Logger.logDebug("protocol.getWorkMode()=$mode")
        // -1 means no usable answer, so null is returned before any version query.
        if (mode == -1) {
            return null
        }
        val info = protocol.queryVersionResponse()
        model = info.getTagValue("String")
        val product = info.getTagValue("Product")
        val fw1Version = info.getTagValue("FW1_Ver")
        val rear1Product = info.getTagValue("REAR1_Product")
        val fw2Version = info.getTagValue("FW2_Ver")
        val rear2Product = info.getTagValue("REAR2_Product")
        val fw3Version = info.getTagValue("FW3_Ver")
        ModeStore.instance.addEDogeMode(product)
        val versionEdog = info.getTagValue("Edog_Ver")
        Logger.logInfoWithTag("连接设备：Product=$product  versionEdoge=$versionEdog", "ota")
        val modelVersionMap = HashMap<String, String>()
        // "_" is replaced by "-" so stored versions take the "V1.2-5" form that
        // needsFirmwareUpdate splits on; products with the same name keep the last version
        // written.
        modelVersionMap[product] = fw1Version.replace("_", "-")
        modelVersionMap[rear1Product] = fw2Version.replace("_", "-")
        modelVersionMap[rear2Product] = fw3Version.replace("_", "-")
        println("djhsgfjhsdgfsjdgfhsjbfhsdfghjs  $product   $rear1Product   $rear2Product")
        ModeStore.instance.addFwMode(product)
        ModeStore.instance.addFwMode(rear1Product)
        ModeStore.instance.addFwMode(rear2Product)
        Logger.logInfoWithTag("connectTo   fwmode=$product  modelVersionMap=$modelVersionMap", "checkNewFw")
        val file = MediaFileHelper.getCacheDirectory()
        // 固件文件名形如 fw_<版本>_<型号>.bin，只保留设备上存在的型号
        val fwFiles = file.listFiles().filter {
            it.name.startsWith("fw", true) && it.name.endsWith(".bin", true) &&
                modelVersionMap.containsKey(it.name.split("_")[2].replace(".bin", ""))
        }
        println("123->  uploadFW  files=$fwFiles")
        Logger.logInfoWithTag("connectTo   uploadFW  files=${fwFiles.mapNotNull { it.name }}", "checkNewFw")
        val needUpdateFw: MutableList<String> = ArrayList()
        if (fwFiles.isNotEmpty()) {
            fwFiles.forEach {
                // For "fw_V1.3-2_abc.bin" the version is "V1.3-2" and the model is "abc", compared
                // with the version stored for "abc".
                val version = it.name.split("_")[1]
                val model = it.name.split("_")[2].replace(".bin", "")
                if (needsFirmwareUpdate(version, modelVersionMap[model] ?: "")) {
                    needUpdateFw.add(it.absolutePath)
                }
            }
        }
        println("123->  uploadFW  needUpdateFw=$needUpdateFw")
        Logger.logInfoWithTag("connectTo   needUpdateFw=$needUpdateFw", "checkNewFw")
        // Any mode other than 1 is switched to "1", and mode is set to 1 whatever the switch
        // returned.
        if (mode != 1) {
            switchMode("1")
            mode = 1
        }
        println("connection2.3===" + System.currentTimeMillis())
        setModeValue(mode.toString())
        protocol.queryLiveViewUrl()
        val values = getModeParams(mode.toString())
        // Loop length comes from the index stored in 2003. A missing entry gives "", which fails
        // toIntOrNull, so the previous maxLoopRecordTime stays.
        updateMaxLoopRecordTime(values["2003"] ?: "")
        println("connection2.4===" + System.currentTimeMillis())
        // Like MSCase, the card state is known from the first status read, so hasSdCard holds.
        hasSdCard = protocol.hasSdcard()
        // The id joins model and mode, for example model "X" in mode 1 gives "X_1".
        return DeviceInfo2(model, mode.toString(), model + "_" + mode, getChip(), needUpdateFw)
    }

    override suspend fun deleteFile(path: String): Boolean {
        Log.d("123->","删除文件：$path")
        // Paths containing "DCIM/INNOVV" (case-insensitive) are handled as local files. They are
        // deleted locally and File.delete's result is returned.
        if(path.contains("DCIM/INNOVV",true)){
            val file = File(path)
            return file.delete()
        }else{
            return   protocol.deleteFile(path).success
        }
    }

    override suspend fun deleteFiles(paths: List<String>): Map<String, Boolean> {
        Log.d("123->","2删除文件：$paths")
        return withContext(Dispatchers.IO) {
            // Paths are deleted one after another through deleteFile. Duplicate paths collapse
            // into one map entry.
            paths.associateWith { deleteFile(it) }
        }
    }

    override suspend fun setModeWork(mode: String, work: Boolean): Boolean {
        val r = protocol.setWorkState(work)
        var errorCode = -1
        if (!r.success) {
            // 将设备返回的错误码转换为统一错误类型
            errorCode = when (r.errorCode) {
                -13 -> 3
                -12, -11 -> 2
                else -> 0
            }
        }
        // The shutter result is reported only after a 500 ms wait that follows the state command.
        delay(500)
        setSocketShutterResult(mode, work, r.success, errorCode)
        return r.success
    }

    override suspend fun capture(mode: String, work: Boolean): Boolean {
        val result = protocol.setRecordState(true)
        if (!result.success) {
            result.errorCode
        }
        return result.success
    }

    private suspend fun updateMaxLoopRecordTime(index: String) {
        // A non-numeric index returns early and leaves the stored value as is; a negative one
        // stores -1.
        val  intIndex = index.toIntOrNull()?: return
        val loopingVideo = if(intIndex>=0){
            val menu = loadMenuXml()
            // getOrNull turns an index past the end of the options into a null name for
            // parseDuration instead of throwing.
            val option = menu["2003"]?.options?.getOrNull(intIndex)
            parseDuration(option?.name, -1)
        }else{
            -1
        }
        maxLoopRecordTime = loopingVideo
        println("====maxLoopRecordTime "+maxLoopRecordTime)

    }

    override suspend fun getCameraId(): Int {
        var id = -1
        // Reads 3028 fresh from the device rather than the cameraId field set by switchCamera.
        getModeParams("")["3028"]?.let { id = it.toIntOrNull() ?: -1 }
        return id
    }

    suspend fun getCameraImageSize(): Int {
        var size = -1
        getModeParams("")["1002"]?.let { size = it.toIntOrNull() ?: -1 }
        return size
    }

    override suspend fun getWorkState(): WorkState {
        val mode = 1
        val recTime = protocol.getRecordTime()
        // The EMR state is asked for only while recording (record time above zero), which saves a
        // query when idle.
        val isEMRRecording = if (recTime <= 0) false else protocol.isEMRRecording()
        // The SD card flag is refreshed here too.
        hasSdCard = protocol.hasSdcard()
        return WorkState(mode.toString(), recTime > 0, recTime, hasSdCard, "", isEMRRecording, model)
    }

    override fun getLiveUrl(): String {
        // Returns a constant; the URL requested by queryLiveViewUrl in getStatus is not used here.
        return DeviceConstants.DEFAULT_RTSP_URL
    }

    override fun getChip(): ChipType {
        return ChipType.Ly
    }


    override  fun getPlayerDelegate(): PlayerViewHost.PlayerDelegate? {
        return LivePlayerAdapter(protocol)
    }

    override suspend fun startEmrRecording(): Boolean {
         return protocol.resetShortcutMenu()
    }

    override suspend fun commitSettings() {
       protocol.commitSettings()
    }

    override suspend fun formatSdcard(): Boolean {
         return protocol.formatSdcard().success
    }

    override suspend fun resetDevice(): Boolean {
        return protocol.restartDevice().success
    }

    override suspend fun stopRecording(): DeviceInfo2? {
        val number = protocol.getRecordTime()
        // A stop is sent only when a record time above zero shows recording is active. The
        // returned info carries an empty mode and the id model + "_".
        if(number>0){
            setModeWork("1",false)
        }
        return DeviceInfo2(model, "", model+"_", getChip())
    }


    override suspend fun isEmrRecording(): Boolean {
        return protocol.isEMRRecording()
    }

    override suspend fun checkProtectEnable(): Boolean {
        return protocol.checkProtectEnable()
    }
    override suspend fun setSizeType(sizeType: Int): Boolean {
        return protocol.setSizeType(sizeType).success
    }
    override suspend fun checkStopCarEnable(): Boolean {
        return protocol.checkStopCarEnable()
    }
    override suspend fun checkGpsEnable(): Boolean {
        return protocol.checkGpsEnable()
    }
    override fun stopPreview() {
         // Stops the same protocol server that releaseResources stops and startCameraEvent starts.
         protocol.stopServer()
    }

    override suspend fun startCameraEvent() {
        super.startCameraEvent()
        protocol.startServer()
    }

    override fun release() {
        // Only cancels pending protocol work; the server is stopped by stopPreview or
        // releaseResources.
        protocol.cancelAll()
    }



}
