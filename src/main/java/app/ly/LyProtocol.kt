/*
 * Talks to a camera over HTTP at one IP address. Most camera commands go to the device root with
 * the query custom=1&cmd=N plus an optional par or str value, and a converter turns the reply into
 * a Response or a typed value. The typed methods below are thin wrappers over a few send helpers.
 * Those helpers catch failures and turn them into code -1 responses or the converter's result for
 * null, so callers check success() instead of catching. Events pushed by the camera arrive over a
 * CameraEventMessage connection opened by startServer, pass through onMessage into dispatchEvent,
 * and reach the one registered Listener. The two live-view URLs stay empty until queryLiveViewUrl
 * has run.
 */
package app.ly

import android.util.Log
import app.core.Logger
import app.device.AbstractTask
import app.device.CameraEventMessage
import app.device.CameraHttpClient
import app.device.ProgressListener
import app.download.FirmwareFileBean
import app.download.UploadProgressListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import m.mifan.acase.core.Media
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Open so that subclasses can override sendCommandWithValueAsync. It is also the message listener
 * handed to its own CameraEventMessage, and it forwards cancelAll from AbstractTask to the HTTP
 * client.
 */
open class LyProtocol(private val ip: String) : AbstractTask(), CameraEventMessage.MessageListener {

    /**
     * Created on the first startServer call and cleared by stopServer; while it is null, no pushed
     * events arrive.
     */
    private var tcpServer: CameraEventMessage? = null
    /**
     * The single receiver of dispatched events; when it is null, events are still parsed and
     * logged but reach nobody.
     */
    private var listener: Listener? = null
    private val httpClient: CameraHttpClient = CameraHttpClient(true)
    private val baseUrl = "http://$ip"
    /**
     * Every command URL starts with this prefix, and deleteFile strips it from media URLs to get
     * the device path.
     */
    private val baseUrlSlash = "$baseUrl/"
    /**
     * One parser instance is shared by all helpers that return Response.
     */
    private val responseParser = ResponseParser()
    /**
     * Filled only by queryLiveViewUrl, so until that runs getLiveViewUrlForMode returns an empty
     * string for every mode.
     */
    private var movieLiveViewUrl:String = ""
    private var photoLiveViewUrl:String = ""

    suspend fun queryLiveViewUrl(){
        // getSupportLiveViewUrl substitutes a default for each empty link, so both fields are
        // non-empty after this call even when the request fails.
        var ret = getSupportLiveViewUrl()
        movieLiveViewUrl = ret.first
        photoLiveViewUrl = ret.second
    }

    fun isPhotoMode(workMode: String): Boolean {
        // Compares the raw text, so "0", "4" and "6" match but "04" does not, unlike isVideoMode,
        // which parses the number first.
        return workMode == "0" || workMode == "4" || workMode == "6"
    }

    fun isVideoMode(workMode: String): Boolean {
        // Because the text is parsed, "3" and "03" both count as video; non-numeric text gives
        // null and so false.
        val iMode = workMode.toIntOrNull()
        if (iMode == 1 || iMode == 3 || iMode == 5){
            return true
        }
        return false
    }

    fun getLiveViewUrlForMode(workMode: String): String {
        // The photo set is checked first; a mode in neither set, for example "2", yields an empty
        // string.
        if (isPhotoMode(workMode)) {
            return photoLiveViewUrl
        } else if (isVideoMode(workMode)) {
            return movieLiveViewUrl
        }
        return ""
    }

    /**
     * Non-suspending form used by the *Sync methods. Any exception is logged and turned into
     * Response("", -1, message), so success() is false and getTagValue returns an empty string.
     */
    fun sendCommandSync(cmd: Int, par: String? = null, str: String? = null): Response {
        // par wins: when both par and str are given, only &par=... is appended. Example: cmd 3001
        // with par 1 gives the query custom=1&cmd=3001&par=1.
        val append = when {
            (par != null) -> "&par=$par"
            (str != null) -> "&str=$str"
            else -> ""
        }
        var response: Response
        try {
            response = httpClient.getSync("${baseUrlSlash}", "custom=1&cmd=$cmd$append", responseParser)
        } catch (e: Exception) {
            Logger.logDebug("custom=1&cmd=$cmd$append  Exception=$e")
            Logger.logException(e)
            e.printStackTrace()
            response = Response("", -1, e.toString())
        }
        return response
    }

    /**
     * Builds the same query as sendCommandSync but passes the reply through the given converter.
     * On any exception it returns converter.convert(null) in place of a Response.
     */
    private fun <T : Any> sendCommandWithConverter(
        cmd: Int,
        par: String? = null,
        str: String? = null,
        converter: CameraHttpClient.ResponseConverter<T>): T {
        val append = when {
            (par != null) -> "&par=$par"
            (str != null) -> "&str=$str"
            else -> ""
        }
        var response: T
        try {
            response = httpClient.getSync("${baseUrlSlash}", "custom=1&cmd=$cmd$append", converter)
        } catch (e: Exception) {
            Logger.logDebug("custom=1&cmd=$cmd$append  Exception=$e")
            Logger.logException(e)
            e.printStackTrace()
            response = converter.convert(null)
        }
        return response
    }

    /**
     * Coroutine path used by most typed commands. cmd and par accept any type and go in through
     * string templates, so 3 and "3" produce the same query.
     */
    suspend fun asyncSendCommandWithParam(
        cmd: Any, par: Any? = null, str: String? = null): Response {
        val append = when {
            (par != null) -> "&par=$par"
            (str != null) -> "&str=$str"
            else -> ""
        }
        var entity: Response
        try {
            entity = httpClient
                .getAsync("${baseUrlSlash}", "custom=1&cmd=$cmd$append", responseParser).await()
        } catch (e: Exception) {
            Logger.logDebug("custom=1&cmd=$cmd$append  Exception=$e")
            Logger.logException(e)
            e.printStackTrace()
            entity = Response("", -1, e.toString())
        }
        return entity
    }


    /**
     * Appends filePath to the base URL so the command is sent to that file's own URL; getFileInfo
     * uses it.
     */
    private suspend fun <T : Any> asyncSendCommandWithFilePath(
        filePath: String, cmd: Any, par: Any? = null, str: Any? = null,
        converter: CameraHttpClient.ResponseConverter<T>
    ): T {

        val append = when {
            (par != null) -> "&par=$par"
            (str != null) -> "&str=$str"
            else -> ""
        }
        var entity: T
        try {
            entity = httpClient.getAsync(
                "${baseUrlSlash + filePath}",
                "custom=1&cmd=$cmd$append",
                converter
            ).await()
        } catch (e: Exception) {
            Logger.logDebug("custom=1&cmd=$cmd$append  Exception=$e")
            Logger.logException(e)
            e.printStackTrace()
            entity = converter.convert(null)
        }
        return entity
    }

    /**
     * An empty query array gives cmd=N, otherwise cmd=N&a&b; for example cmd 5 with x=1 and y=2
     * gives custom=1&cmd=5&x=1&y=2. The Gson-based converter is wrapped in JsonCommandConverter,
     * and failures are only printed before converter(null) is returned.
     */
    private suspend fun <T : Any> asyncSendCommand(
        cmd: Int, query: Array<String>,
        converter: (com.google.gson.JsonElement?) -> T
    ): T {
        val jsonConverter = JsonCommandConverter(converter)
        val commandBuilder = StringBuilder()
        var command: String
        if (query.isEmpty()) {
            commandBuilder.append("cmd=$cmd")
            command = commandBuilder.toString()
        } else {
            commandBuilder.append("cmd=$cmd&")
            commandBuilder.append(query.joinToString("&"))
            command = commandBuilder.toString()
        }

        var result: T
        try {
            result = httpClient
                .getAsync("${baseUrlSlash}", "custom=1&$command", jsonConverter)
                .await()
        } catch (e: Exception) {
            e.printStackTrace()
            result = converter(null)
        }
        return result
    }

    /**
     * Public converter form, used for resolutions and media lists. Each converter decides its own
     * empty value through convert(null) when the request throws.
     */
    suspend fun <T : Any> asyncSendCommandWithConverter(
        cmd: Any, par: Any? = null, str: Any? = null,
        converter: CameraHttpClient.ResponseConverter<T>
    ): T {
        val append = when {
            (par != null) -> "&par=$par"
            (str != null) -> "&str=$str"
            else -> ""
        }
        var entity: T
        try {
            entity = httpClient
                .getAsync("${baseUrlSlash}", "custom=1&cmd=$cmd$append", converter).await()
        } catch (e: Exception) {
            Logger.logDebug("custom=1&cmd=$cmd$append  Exception=$e")
            Logger.logException(e)
            e.printStackTrace()
            entity = converter.convert(null)
        }
        return entity
    }

    /**
     * This helper has no try/catch, so a timeout or any other failure from getWithTimeout reaches
     * the caller as an exception.
     */
    suspend fun asyncSendCommandWithTimeout(cmd: Any, par: Any? = null, str: String? = null, timeout:Int): Response {
        val append = when {
            (par != null) -> "&par=$par"
            (str != null) -> "&str=$str"
            else -> ""
        }
        return httpClient
            .getWithTimeout("${baseUrlSlash}", "custom=1&cmd=$cmd$append", timeout, responseParser).await()
    }

    /**
     * Goes through httpClient.getService instead of getAsync; errors become the same code -1
     * Response as in asyncSendCommandWithParam. syncTime uses this path.
     */
    suspend fun asyncSendCommandWithRaw(cmd: Any, par: Any? = null, str: String? = null): Response {
        val append = when {
            (par != null) -> "&par=$par"
            (str != null) -> "&str=$str"
            else -> ""
        }
        var entity: Response
        try {
            entity = httpClient
                .getService("${baseUrlSlash}", "custom=1&cmd=$cmd$append", responseParser).await()
        } catch (e: Exception) {
            Logger.logDebug("custom=1&cmd=$cmd$append  Exception=$e")
            Logger.logException(e)
            e.printStackTrace()
            entity = Response("", -1, e.toString())
        }
        return entity
    }

    open suspend fun sendCommandWithValueAsync(cmd: Any, value: Any): Response {
        // Sends value as par; subclasses may override how a value is sent.
        return asyncSendCommandWithParam(cmd, value)
    }


    suspend fun sendCommandWithValue(cmd: Any, value: String): Response {
        // Sends value as str, so the query key is str rather than par.
        return asyncSendCommandWithParam(cmd, str = value)
    }


    // 设置工作模式
    suspend fun setWorkMode(mode: Any): Response {
        return asyncSendCommandWithParam(3001, mode)
    }

    // 发送命令 3007，参数为 4
    suspend fun setAutoPowerOff(): Response {
        return asyncSendCommandWithParam(3007, 4)
    }

    // 格式化SD卡
    suspend fun formatSdcard(): Response {
        return asyncSendCommandWithParam(3011, 1)
    }

    // 重置快捷菜单
    suspend fun resetShortcutMenu(): Boolean {
        val result = asyncSendCommandWithParam(8318)
        // Only the success flag is kept; the reply body is dropped.
        return result.success()
    }

    // 设置录像状态
    suspend fun setRecordState(work: Boolean): Response {
        // setRecordState and setWorkState both map true to 1 and false to 0, but they use commands
        // 1001 and 2001 respectively.
        return asyncSendCommandWithParam(1001, if (work) 1 else 0)
    }

    // 录像/停止录像
    suspend fun setWorkState(work: Boolean): Response {
        return asyncSendCommandWithParam(2001, if (work) 1 else 0)
    }

    //设置分辨率
    suspend fun setSizeType(sizeType: Int): Response {
        return asyncSendCommandWithParam(1002, sizeType)
    }

    // 发送命令 3028，参数为 id
    suspend fun sendIdCommand(id: Int): Response {
        return asyncSendCommandWithParam(3028, id)
    }

    // 初始化SD卡
    suspend fun initSdcard(): Response {
        return asyncSendCommandWithParam(3010, 1)
    }

    // 查询sd卡是否存在
    suspend fun hasSdcard(): Boolean {
        val result = asyncSendCommandWithParam(3024)
        if (!result.success()) {
            return false
        }
        val CardState = result.getTagValue("Value")
        // A failed request counts as no card; on success, any Value other than "0", non-numeric
        // text included, counts as present.
        return CardState != "0"
    }

    // 查询当前是否正在录像或拍摄
    suspend fun isEMRRecording(): Boolean {
        Logger.logDebug("isEMRRecording 2028 star")
        val result = asyncSendCommandWithParam(2028)
        Logger.logDebug("isEMRRecording 2028 end")
        if (!result.success()) {
            return false
        }
        val emrState = result.getTagValue("Value")
        // Only Value "1" means recording; failed requests and all other values give false.
        return emrState == "1"
    }

    // 获取卡状态
    suspend fun getCardState(): Int {
        val result = asyncSendCommandWithParam(3024)
        if (!result.success()) {
            return 0
        }
        // Callers get 0 both for a failed request and for a non-numeric Value.
        return result.getTagValue("Value").toIntOrNull() ?: 0
    }

    /**
     * Non-suspending form of getCardState with the same fallbacks to 0.
     */
    fun getCardStateSync(): Int {
        val result = sendCommandSync(3024)
        if (!result.success()) {
            return 0
        }
        return result.getTagValue("Value").toIntOrNull() ?: 0
    }

    // 获取当前录像状态或是摄影状态或是模式切换状态
    suspend fun queryStatus(): Response {
        return asyncSendCommandWithParam(2027)
    }

    // 获取当前工作模式
    suspend fun getWorkMode(): Int {
        // Normalises the reply: 4 becomes 0, values 0 to 2 become 1, and anything else passes
        // through, including -1 for failure or non-numeric text. Example: Value "2" returns 1 and
        // "6" returns 6.
        val result = asyncSendCommandWithParam(3037)
        if (!result.success()) {
            return -1
        }
        val Value = result.getTagValue("Value").toIntOrNull() ?: -1
        if (Value==4){
            return 0;
        }
        if(Value>=0 && Value<3){
            return 1;
        }
        return Value;
    }

    // 设置时间
    suspend fun setDate(date: Long): Response {
        // Two steps: the date part goes as str with 3005, and the time part is sent with 3006 only
        // if that succeeded. The Response returned is from the last command sent. SimpleDateFormat
        // uses the default time zone, so the camera gets local wall-clock time.
        val pattern = "yyyy-MM-dd"
        val format = SimpleDateFormat(pattern).format(date)
        var entity = asyncSendCommandWithParam(3005, str = format)
        if (entity.success()) {
            val pattern2 = "HH:mm:ss"
            val format2 = SimpleDateFormat(pattern2).format(date)
            entity = asyncSendCommandWithParam(3006, str = format2)
        }
        return entity
    }

    // 设置时间
    suspend fun syncTime(date: Long) {
        // Unlike setDate, both parts are always sent through the raw service and both results are
        // discarded, so a failure does not reach the caller.
        val pattern = "yyyy-MM-dd"
        val format = SimpleDateFormat(pattern).format(date)
        asyncSendCommandWithRaw(3005, str = format)

        val pattern2 = "HH:mm:ss"
        val format2 = SimpleDateFormat(pattern2).format(date)
        asyncSendCommandWithRaw(3006, str = format2)
    }

    suspend fun setWifi(ssid: String, pws: String):Response {
        // The length checks run before any request: an SSID over 32 characters or a password over
        // 26 gives code -1 and a consume message.
        if (ssid.length > 32) {
            consume("wifi ssid 长度不能超过32")
            return Response("", -1)
        }
        if(pws.length > 26){
            consume("wifi password 长度不能超过26")
            return Response("", -1)
        }
        // Both values go in one str as ssid:pws, for example cam and 12345678 give cam:12345678.
        // On success, 3021 (the command commitSettings sends) follows, and its Response is
        // returned.
        var entity = asyncSendCommandWithParam(3032, str = "${ssid}:${pws}")
        if (entity.success()) {
           entity = asyncSendCommandWithParam(3021)
            return entity
        }
        return entity
    }

    // 设置wifi名称
    suspend fun setWifiSSID(ssid: String):Response {
        // Same 32-character limit and 3021 follow-up as setWifi, but only the SSID is sent, with
        // 3003.
        if (ssid.length > 32) {
            consume("wifi ssid 长度不能超过32")
            return Response("", -1)
        }
        var entity = asyncSendCommandWithParam(3003, str = ssid)
        if (entity.success()) {
            entity = asyncSendCommandWithParam(3021)
            return entity
        }
        return entity
    }

    // 设置wifi密码
    suspend fun setWifiPassword(password: String):Response {
        // Same 26-character limit as setWifi; the password goes with 3004 and is followed by 3021
        // on success.
        if(password.length > 26){
            consume("wifi password 长度不能超过26")
            return Response("", -1)
        }
        var entity = asyncSendCommandWithParam(3004, str = password)
        if (entity.success()) {
            entity = asyncSendCommandWithParam(3021)
            return entity
        }
        return entity
    }

    // 设备重启
    suspend fun restartDevice():Response {
        return asyncSendCommandWithParam(2017)
    }

    // 恢复设备出厂设置
    fun resetCamera() {
        // The Response is discarded, so the caller cannot see whether the reset was accepted.
        sendCommandSync(3016)
    }

    suspend fun getUploadUrl():Response{
        // asyncSendCommandWithParam already converts its own exceptions, so this catch only
        // returns Response("", -1) for anything that still escapes.
        try {
            return asyncSendCommandWithParam(3040)
        }catch (e :Exception){
            e.printStackTrace()
            return Response("",-1)
        }
    }

    // 设置固件升级
    suspend fun setFWUploadMd5(cmd: Int, md5: String): Response {
        try {
            // The caller supplies the command number, and md5 is sent as str.
            return asyncSendCommandWithParam(cmd, str = md5)
        }catch (e :Exception){
            e.printStackTrace()
            return Response("",-1)
        }
    }

    // 获取固件升级链接
    suspend fun getFWUploadUrl(size: Int, fileName: String, id: Int): Response {
        try {
            // Packs the three values into str in size-fileName-id order; for example 1024, fw.bin
            // and 3 give 1024-fw.bin-3.
            return asyncSendCommandWithParam(3026, str = "${size}-${fileName}-${id}")
        }catch (e :Exception){
            e.printStackTrace()
            return Response("",-1)
        }
    }

    // 检查保护功能是否开启
    suspend fun checkProtectEnable(): Boolean {
        // No success check is needed here: a failed Response gives an empty Value, which is not
        // "1".
        val result = asyncSendCommandWithParam(8008)
        val enable = result.getTagValue("Value")
        return enable == "1"
    }

    // 检查GPS信息是否有效
    suspend fun checkGpsEnable(): Boolean {
        // Both requests always run. The parameter-table entry 8003 must be "1" and the 8004 Value
        // must also be "1"; a missing 8003 entry counts as disabled.
        val parameter = getParameterValues()
        val enable = parameter.data["8003"] ?: ""
        val bEnable = enable == "1"
        val result = asyncSendCommandWithParam(8004)
        val bResult: Boolean = result.getTagValue("Value") == "1"
        return bEnable && bResult;
    }

    // 检查是否支持停车监控
    suspend fun checkStopCarEnable(): Boolean {
        // The parameter table and the version are both fetched before the branch. The lowercased
        // version prefix picks the key: a version starting K2 reads 3042, one starting IK5 reads
        // 8309, and any other or empty version returns false.
        val parameter = getParameterValues()
        val version  = getVersion()
        Log.d("123->", "机器类型=${version}")
        when{
            version.lowercase(Locale.getDefault()).startsWith("k2")->{
                val enable = parameter.data["3042"] ?: ""
                return enable == "1"; //3042
            }
            version.lowercase(Locale.getDefault()).startsWith("ik5")->{
                val enable = parameter.data["8309"] ?: ""
                return enable == "1"; //8309
            }
            else -> return false
        }
    }

    // 删除文件
    suspend fun deleteFile(path:String):Response {
        return asyncSendCommandWithParam(4003, str = path.replace(baseUrlSlash, "A:\\").replace("/","\\"))
    }

    //删除文件
    fun deleteFileSync(path:String):Response {
        // Non-suspending form with the same path conversion.
        return sendCommandSync(4003, str = path.replace(baseUrlSlash, "A:\\").replace("/","\\"))
    }

    // 获取文件信息
    suspend fun getFileInfo(filePath: String): String {
        val replace = URLDecoder.decode("_", "utf-8")
        val path = filePath.replace("_", replace)
        // The command goes to the file's own URL under the base, not to the root.
        val entity =
            asyncSendCommandWithFilePath(path, 4005, converter = responseParser)
        return if (entity.success()) {
            // Takes the first comma-separated part of the String tag and returns its second
            // colon-separated piece; a String of a:b,c yields b. A failed request yields "-1".
            entity.getTagValue("String").split(",")[0].split(":")[1]
        } else {
            "-1"
        }
    }

    fun commitSettingsSync() {
        // Non-suspending form of commitSettings; both send 3021 and ignore the result.
        sendCommandSync(3021)
    }

    suspend fun commitSettings() {
        asyncSendCommandWithParam(3021)
    }

    suspend fun uploadFile(
        file: File, name: String,
        callback: UploadProgressListener): Response {
        // Posts the file as a multipart part named filename to the base URL without a trailing
        // slash. StatusParser parses the reply instead of the shared ResponseParser.
        val body =
            RequestBody.create(MediaType.parse("application/octet-stream"), file)
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("filename", name, body)
            .build()
        val request = Request.Builder().url(baseUrl)
            .post(requestBody)
            .build()
        return httpClient.uploadWithRequest(request, StatusParser()).await()
    }

    // 获取设备信息
    suspend fun getVersion(): String {
        // Returns the String tag of 3012, or an empty string on failure; checkStopCarEnable
        // matches on its prefix.
        val result = asyncSendCommandWithParam(3012)
        return if (result.success()) {
            result.getTagValue("String")
        } else {
            ""
        }
    }

    fun getVersionString(): String {
        // Non-suspending form of getVersion.
        val result = sendCommandSync(3012)
        return if (result.success()) {
            result.getTagValue("String")
        } else {
            ""
        }
    }

    fun queryVersionSync(): Response {
        // queryVersionSync and queryVersionResponse return the whole 3012 Response, so callers can
        // read other tags such as Product or Edog_Ver.
        return sendCommandSync(3012)
    }



    suspend fun queryVersionResponse(): Response {
        return asyncSendCommandWithParam(3012)
    }

    // 获取电子狗版本，版本号不是数字时返回 "0"
    suspend fun getEDogVersion(): Pair<String, String> {
        val result = asyncSendCommandWithParam(3012)
        val edogVersion = result.getTagValue("Edog_Ver")
        val product = result.getTagValue("Product")
        // toInt serves only as a check. Product is returned as read even when the request failed;
        // in that case both tags are empty and the version becomes "0". Example: Edog_Ver "12"
        // stays "12".
        try {
            edogVersion.toInt()
        } catch (e: Exception) {
            return Pair(product, "0")
        }
        return Pair(product, edogVersion)
    }

    fun getEDogVersionSync(): Pair<String, String> {
        // Non-suspending form with the same rules.
        val result = sendCommandSync(3012)
        val edogVersion = result.getTagValue("Edog_Ver")
        val product = result.getTagValue("Product")
        try {
            edogVersion.toInt()
        } catch (e: Exception) {
            return Pair(product, "0")
        }
        return Pair(product, edogVersion)
    }

    // 获取录像时间
    suspend fun getRecordTime(): Int {
        // Returns 0 both for a failed request and for a non-numeric Value.
        val result = asyncSendCommandWithParam(2016)
        if (!result.success()) {
            return 0
        }
        return result.getTagValue("Value").toIntOrNull() ?: 0
    }

    /// 查询设备的参数值
    suspend fun getParameterValues(): Result<Map<String, String>> {
        val result = asyncSendCommandWithParam(3014)
        if (!result.success()) {
            // On failure the device code is kept and the map is empty, so lookups such as
            // parameter.data["8003"] fall back to their own defaults.
            return Result(result.code, mapOf<String, String>())
        }
        val map = linkedMapOf<String, String>()
        var key = ""
        // Walks the reply attributes in order: each Cmd sets the pending key, and the next Status
        // stores its value under that key, then clears it. A Status with no pending key is
        // dropped, a second Cmd before a Status replaces the key, and a repeated key keeps the
        // last value. Example: Cmd 3042 then Status 1 gives {3042=1}, and linkedMapOf keeps the
        // device's order.
        result.toBody().attributes.forEach {
            when (it.name) {
                "Cmd" -> key = it.value
                "Status" -> {
                    if (key.length > 0) {
                        map[key] = it.value
                        key = ""
                    }
                }
            }
        }
        return Result(result.code, map)
    }

    suspend fun getParameterValuesSync(): Result<Map<String, String>> {
        // Same Cmd/Status pairing as getParameterValues, built on the non-suspending
        // sendCommandSync.
        val result = sendCommandSync(3014)
        if (!result.success()) {
            return Result(result.code, mapOf<String, String>())
        }
        val map = linkedMapOf<String, String>()
        var key = ""
        result.toBody().attributes.forEach {
            when (it.name) {
                "Cmd" -> key = it.value
                "Status" -> {
                    if (key.length > 0) {
                        map[key] = it.value
                        key = ""
                    }
                }
            }
        }
        return Result(result.code, map)
    }

    suspend fun startServer() {
        // The first call creates the event connection to port 3333 with this object as its
        // listener; later calls reuse it and call connectTo again.
        if (tcpServer == null) {
            tcpServer = CameraEventMessage(ip, 3333, this)
            tcpServer!!.connectTo()
        } else {
            tcpServer!!.connectTo()
        }
    }

    fun stopServer() {
        // Stops and drops the connection, so the next startServer builds a new one.
        tcpServer?.stop()
        tcpServer = null
    }

    override fun onMessage(message: String?) {
        dispatchEvent(message)
    }

    override fun cancelAll() {
        httpClient.cancelAll()
    }

    fun dispatchEvent(message: String?) {
        // Error messages stop here: the text after the last colon goes to onProcessError, so
        // processException:disk full gives "disk full", and a message with no colon passes whole.
        if (message != null && message.contains("processException")) {
            listener?.onProcessError(message.split(":").last())
            return
        }
        // Every other event is parsed with ResponseParser's helpers and logged through consume
        // before dispatch.
        val cmd = ResponseParser.parseCmdCode(message)
        val status = ResponseParser.parseStatusCode(message)

        consume("processEvent:cmd=${cmd} , status=${status}")
        // 9019 and 2020 pass their status straight through and only 3020 is decoded further; other
        // commands are only logged.
        when (cmd) {
            9019 -> listener?.onStatusChanged(status)
            2020 -> listener?.onWorkStatusChanged(status)
            // For 3020, statuses 1 and 2 report onWorkModeChanged with mode 1 and enable true or
            // false. Statuses 8 to 14 fire their own callbacks and set mode to -1, which
            // suppresses onWorkModeChanged, and an unlisted status does the same.
            3020 -> {
                var enable = false;
                var mode = 1;
                when (status) {
                    1 -> {
                        enable = true;
                    }
                    2 -> {
                        enable = false;
                    }
                    8 -> {
                        listener?.onVideoStarted();
                        mode = -1;
                    }
                    9 -> {
                        listener?.onVideoStopped();
                        mode = -1;
                    }

                    10 -> {
                        listener?.onPhotoCaptured();
                        mode = -1;
                    }
                    11 -> {
                        listener?.onCaptureEnabled(true);
                        mode = -1;
                    }
                    12 -> {
                        listener?.onCaptureEnabled(false);
                        mode = -1;
                    }
                    13 -> {
                        listener?.onLedChanged(true);
                        mode = -1;
                    }
                    14 -> {
                        listener?.onLedChanged(false);
                        mode = -1;
                    }
                    else -> {
                        mode = -1;
                    }

                }
                if (mode != -1) {
                    listener?.onWorkModeChanged(mode, enable)
                }
            }

        }
    }

    fun setListener(listener: Listener?) {
        // Replaces any previous listener; null stops callbacks.
        this.listener = listener
    }

    fun getListener(): Listener? {
        return listener
    }

    /// 获取wifi信息
    suspend fun getWifiInfo(): Pair<String, String> {
        // Reads the SSID and PASSPHRASE tags of 3029; a failed request gives a pair of empty
        // strings.
        val Wifi = asyncSendCommandWithParam(3029)
        if (Wifi.success()) {
            val SSID = Wifi.getTagValue("SSID")
            val Pass = Wifi.getTagValue("PASSPHRASE")
            return Pair(SSID, Pass)
        }
        return Pair("", "")
    }

    fun getWifiInfoSync(): Pair<String, String> {
        // Non-suspending form of getWifiInfo with the same empty-pair fallback.
        val Wifi = sendCommandSync(3029)
        if (Wifi.success()) {
            val SSID = Wifi.getTagValue("SSID")
            val Pass = Wifi.getTagValue("PASSPHRASE")
            return Pair(SSID, Pass)
        }
        return Pair("", "")
    }


    // 获取电池信息
    suspend fun getBatteryInfo(): Result<Int> {
        // The device code is kept in the Result; data is -1 when the request failed or Value is
        // not a number.
        val result = asyncSendCommandWithParam(3019)
        if (!result.success()) {
            return Result(result.code, -1)
        }
        val Value = result.getTagValue("Value")
        return Result(result.code, Value.toIntOrNull() ?: -1)
    }

    // 查询设备是否支持这条命令, true : 支持， false : 不支持
    suspend fun isSupportCmd(cmd: Any): Boolean {
        // Sends one 3002 request per call and decides support by whether the command's text
        // appears anywhere in the raw reply content.
        val result = asyncSendCommandWithParam(3002)

        if (!result.success()) {
            return false
        }

        val value = result.content
        return value.contains(cmd.toString())
    }

    suspend fun getSupportLiveViewUrl(): Pair<String, String> {
        val result = asyncSendCommandWithParam(2019)
        Logger.logDebug("getSupportLiveViewUrl=$result")
        // Each link falls back on its own: an empty MovieLiveViewLink gives an RTSP URL on port
        // 554 and an empty PhotoLiveViewLink an HTTP URL on port 8192. A failed request gives both
        // defaults.
        if (!result.success()) {
            return Pair("rtsp://$ip:554/xxx.mp4","http://$ip:8192")
        }

        val MovieLiveViewLink = result.getTagValue("MovieLiveViewLink")
        val PhotoLiveViewLink = result.getTagValue("PhotoLiveViewLink")
        return Pair(
            if (MovieLiveViewLink.isNotEmpty()) MovieLiveViewLink else "rtsp://$ip:554/xxx.mp4",
            if (PhotoLiveViewLink.isNotEmpty()) PhotoLiveViewLink  else "http://$ip:8192")
    }

    /**
     * success is computed once, at construction, and is true only when code is 0.
     */
    class Result<T : Any>(
        val code: Int = 0,
        val data: T
    ) {
        val success: Boolean = code == 0
    }

    // 获取支持的所有分辨率
    suspend fun getAllSupportResolutions(): Map<String, MenuItem2> {
        // Sends 3031 with str all and lets MenuMapParser build the map that the photo and video
        // variants read with the keys 1002 and 2002.
        return asyncSendCommandWithConverter(
            3031,
            str = "all",
            converter = MenuMapParser()
        )
    }

    // 获取支持的照片分辨率
    suspend fun getAllSupportPhotoResolution(): MenuItem2 {
        // Each call fetches the full table again. 1002 holds photo sizes and 2002 video sizes; a
        // missing key gives an empty MenuItem2.
        val map = getAllSupportResolutions()
        return map["1002"] ?: MenuItem2()
    }

    // 获取支持的视频分辨率
    suspend fun getAllSupportVideoResolution(): MenuItem2 {
        // Fetches the full table again, as the photo variant does, and reads key 2002; a missing
        // key gives an empty MenuItem2.
        val map = getAllSupportResolutions()
        return map["2002"] ?: MenuItem2()
    }

    /**
     * dispatchEvent calls these directly, on the thread that calls dispatchEvent.
     */
    interface Listener {
        fun onStatusChanged(status: Int)

        fun onProcessError(message: String);

        fun onVideoStarted()

        fun onCaptureEnabled(enable: Boolean)

        fun onMuteChanged(mute: Boolean)

        fun onLedChanged(enable: Boolean)

        fun onVideoStopped()

        fun onPhotoCaptured()

        fun onWorkModeChanged(mode: Int, enable: Boolean)

        fun onWorkStatusChanged(status: Int)
    }

    // 查询当前固件升级状态
    suspend fun uploadFileResult(): Pair<Int, String> {
        val result = asyncSendCommandWithParam(3027)
        // 404 covers both a failed request and a non-numeric Status, and it maps to Unknown error
        // like any code outside -4 to 0. Example: Status -2 gives (-2, receive data has some
        // error).
        val code: Int = if (result.success()) {
            result.getTagValue("Status").toIntOrNull() ?: 404
        } else {
            404
        }
        return when (code) {
            0 -> Pair(code, "upload file ok")
            -1 -> Pair(code, "upload file fail because of file exist")
            -2 -> Pair(code, "receive data has some error")
            -3 -> Pair(code, "write file has some error")
            -4 -> Pair(code, "file name is empty")
            else -> {
                Pair(code, "Unknown error")
            }
        }
    }

    /**
     * content holds the raw reply text, and code 0 means success; the success, message and
     * errorCode properties mirror the function and the fields.
     */
    class Response(
        val content: String,
        val code: Int = 0,
        var errorMsg: String = ""
    ) {
        fun success() = code == 0
        val success get() = success()
        val message get() = errorMsg
        val errorCode get() = code
        fun getTagValue(name: String): String {
            // A failed Response always gives an empty string. If the content contains a CDATA
            // marker anywhere, every lookup also strips the wrapper:
            // <String><![CDATA[v1]]></String> gives <![CDATA[v1]]> and then v1.
            if (!success()) {
                return ""
            }
            return if (content.contains("![CDATA[")) {
                val str2 = content.substringBetween("<${name}>", "</${name}>")
                str2.substringBetween("![CDATA[", "]]")
            } else {
                content.substringBetween("<${name}>", "</${name}>")
            }
        }


        override fun toString(): String {
            return "Response(content='$content', code=$code, errorMsg='$errorMsg', success=${success()})"
        }
    }

    /**
     * Reads a reply line by line: the text between < and > becomes the name and the text between >
     * and < the value, so <Cmd>3001</Cmd> gives Cmd and 3001. Lines with an empty name are
     * skipped, and order and duplicates are kept.
     */
    class XmlResponse(val content: String) {
        data class Attr(
            val name: String,
            val value: String
        )

        val attributes = mutableListOf<Attr>()

        init {
            if (content.isNotEmpty()) {
                val split = content.split("\\n".toRegex())
                split.forEach {
                    val name = it.substringBetween("<", ">")
                    if (name.isNotEmpty()) {
                        val value = it.substringBetween(">", "<")
                        attributes += Attr(name, value)
                    }
                }
            }
        }

        fun getFirstValue(name: String): String {
            // Returns the first attribute with that name, or an empty string when none matches.
            return if (attributes.isEmpty()) {
                ""
            } else {
                attributes.firstOrNull {
                    it.name == name
                }?.value ?: ""
            }
        }

        fun getValues(name: String): List<Attr> {
            // Returns every attribute with that name, in the order they were read.
            return if (attributes.isEmpty()) {
                listOf()
            } else {
                attributes.filter {
                    it.name == name
                }
            }
        }

        override fun toString(): String {
            return attributes.joinToString()
        }
    }

    suspend fun getFWUpdateInfo(model:String) : FirmwareFileBean{
        try {
            // Queries the firmware cloud base rather than the camera, at device/gps/firmware with
            // the model; any exception falls through to the parser's value for null input.
            return httpClient.getAsync("${FIRMWARE_URL}device/gps/firmware","model=$model",FirmwareInfoParser()).await()
        } catch (e: Exception){
            Logger.logDebug("getUpdateInfo-${FIRMWARE_URL}device/gps/firmware  Exception=$e")
            Logger.logException(e)
            e.printStackTrace()
        }
        return FirmwareInfoParser().convert(null)
    }

    suspend fun getUpdateInfo(model:String) : FirmwareFileBean{
        try {
            // Same as getFWUpdateInfo but at the device/firmware path.
            return httpClient.getAsync("${FIRMWARE_URL}device/firmware","model=$model",FirmwareInfoParser()).await()
        } catch (e: Exception){
            Logger.logDebug("getUpdateInfo-${FIRMWARE_URL}device/firmware  Exception=$e")
            Logger.logException(e)
            e.printStackTrace()
        }
        return FirmwareInfoParser().convert(null)
    }


    suspend fun uploadFwFile(
        mUrl: String, file: File, name: String,
        listener: ProgressListener): String {
        // One CompletableDeferred goes first to uploadFwFileTask on the IO dispatcher and then to
        // uploadFwFileResultWait on the Main dispatcher, whose result is returned; the two steps
        // run one after the other.
        val deferred = CompletableDeferred<String>()
        withContext(Dispatchers.IO) {
                uploadFwFileTask(name, mUrl, file, listener, deferred )
            }
       return withContext(Dispatchers.Main){
           uploadFwFileResultWait(deferred)
       }
    }

    // 获取SD卡剩余空间
    suspend fun getSdcardFreeSpace(): Long {
          // Read as a Long; 0 covers both a failed request and a non-numeric Value.
          val ret = asyncSendCommandWithParam(3017)
            return if (ret.success()){
                ret.getTagValue("Value").toLongOrNull() ?: 0L
            } else {
                0L
            }
    }

    fun getSdcardFreeSpaceSync(): Long {
        // Non-suspending form of getSdcardFreeSpace with the same 0 fallbacks.
        val ret = sendCommandSync(3017)
        return if (ret.success()){
            ret.getTagValue("Value").toLongOrNull() ?: 0L
        } else {
            0L
        }
    }

    // 获取设备上媒体文件
    suspend fun getMediaFiles(type: Int = -1): List<Media> {
        // Each call gets its own parser, so overlapping calls with different types keep their own
        // filter.
        return asyncSendCommandWithConverter(3015, converter = MediaListParser(baseUrl).also { it.filterType = type })
    }

    // 上传媒体文件到设备
    suspend fun uploadFileFromUrl(
        url:String?,
        file: File,name: String,listener: UploadProgressListener): Response {
        // Differs from uploadFile in the form field name fileName and in the target, which is the
        // given url, or the base URL with a slash when url is null.
        val body =  RequestBody.create(MediaType.parse("application/octet-stream"),file)
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("fileName", name, body)
            .build()
        val request = Request.Builder().url(url ?: baseUrlSlash)
            .post(requestBody)
            .build()
       return httpClient.uploadWithRequest(request,StatusParser()).await()
    }

    fun getSettingItems(): List<MediaItem2> {
        // Non-suspending call; a failed request yields MediaItemListParser's result for null
        // input.
        return sendCommandWithConverter(3030, converter = MediaItemListParser())
    }

    companion object {
        /** Base URL of the firmware cloud; the system property firmware.url overrides it */
        val FIRMWARE_URL: String get() = System.getProperty("firmware.url", "https://firmware.example/api/")
    }
}
