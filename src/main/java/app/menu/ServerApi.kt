/*
 * Wraps a camera's HTTP CGI interface: most calls build an "action=...&property=...&value=..."
 * query, send it to commandUrl through one shared CameraHttpClient, and get back a Response
 * holding a result code and a property map parsed by ConvertResultParser. Getter helpers pull
 * single keys out of that map, while the parse* and hasSdCard helpers read maps the caller already
 * fetched, so one wildcard query can feed several checks. Exceptions are printed and turned into
 * an empty Response (code -1), an empty map or an empty list, so callers see failure as
 * isSuccess() false or missing data rather than a thrown error. Media listings use the same
 * endpoint with a lazily built MediaListParser, and cancelAll forwards to the shared client.
 */
package app.menu

import android.annotation.SuppressLint
import app.device.AbstractTask
import app.device.CameraHttpClient
import app.device.ProgressListener
import m.mifan.acase.core.Media
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class ServerApi(ip: String) : AbstractTask() {

    val host = ip
    private val client = CameraHttpClient(true)
    val baseUrl = "http://$ip"
    val commandUrl = "$baseUrl/cgi-bin/Config.cgi?"
    private val responseParser = ConvertResultParser()
    /**
     * LazyThreadSafetyMode.NONE does no locking, so two threads reaching the first access at once
     * may each build a parser.
     */
    private val mediaListParser: MediaListParser by lazy(LazyThreadSafetyMode.NONE) { MediaListParser(baseUrl) }

    override fun cancelAll() {
        this.client.cancelAll()
    }

    /**
     * Fetches cammenu.xml and keys the parsed entries by id; with duplicate ids associateBy keeps
     * the last one, and any failure yields an empty map.
     */
    suspend fun getMapping(): Map<String, MenuEntry> {
        try {
            val list: List<MenuEntry> = this.client.getAsync(url = "http://$host/cammenu.xml", converter = MenuParser()).await()
            return list.associateBy { it.id }
        }catch (e:Exception){
            e.printStackTrace()
        }
        return mapOf();
    }

    /**
     * No success check is needed here, because a failed request returns Response() whose map is
     * already empty.
     */
    suspend fun getMenuStatus(): Map<String, String> {
        return queryStatus("Camera.Menu.*").getMap();
    }

    suspend fun queryStatus(name: String): Response {
        return executeCommand("GET", "property=$name")
    }

    suspend fun getPreviewStatus(): Response {
        return queryStatus("Camera.Preview.*");
    }

    /**
     * A missing or non-numeric CurDuration becomes "" or fails toIntOrNull, giving -1; "125" gives
     * 125.
     */
    suspend fun getRecordingTime(): Int {
        val response =queryStatus("CurDuration");
        println("==========getRecordingTime  "+response.getMap())
        val duration: String = response.getProperty("CurDuration")
        return duration.toIntOrNull() ?: -1;
    }

    suspend fun getResolution(video: Boolean): String {
        val property = if (video) "Camera.Menu.VideoRes" else "Camera.Menu.ImageRes"
        return queryStatus(property).getProperty(property)
    }

    suspend fun getSdCard(): Map<String, String> {
        val response = queryStatus("Camera.Capture.*")
        println("==========getgetSdCard  "+ response.getMap())
        return response.getMap();
    }

    suspend fun getSdcardInfo(): Map<String, String> {
        val response = queryStatus("Camera.Menu.CardInfo.*");
        return if (response.isSuccess()) response.getMap() else emptyMap();
    }

    suspend fun getVersion(): String {
        val response = queryStatus("Camera.Menu.*")
        return if (response.isSuccess()) response.getProperty("Camera.Menu.FWversion") else ""
    }

    fun parseFirmwareVersion(data: Map<String, String>): String = data["Camera.Menu.FWversion"] ?: ""


    /**
     * The ifEmpty fallbacks are inline, so they may suspend; each one sends a single-key query
     * only when the wildcard result lacks that key, for up to three requests in all.
     */
    suspend fun getWifiInfo(): Pair<String, String> {
        val response = queryStatus("Net.WIFI_AP.*");
        val ssid =  response.getProperty("Net.WIFI_AP.SSID").ifEmpty {  getWifiName()}
        val psw = response.getProperty("Net.WIFI_AP.CryptoKey").ifEmpty {  getWifiPws()}
        return ssid to psw;
    }

    suspend fun getWifiName(): String {
        val response = queryStatus("Net.WIFI_AP.SSID");
        return response.getProperty("Net.WIFI_AP.SSID");
    }

    suspend fun getWifiPws(): String {
        val response = queryStatus("Net.WIFI_AP.CryptoKey");
        return response.getProperty("Net.WIFI_AP.CryptoKey");
    }


    suspend fun getWorkMode(): String {
        val value = queryStatus("Camera.Menu.UIMode")
        return if (value.isSuccess()) value.getProperty("Camera.Menu.UIMode") else ""
    }

    fun parseStreamMode(data: Map<String, String>): String = data["Camera.Preview.MJPEG.status.mode"] ?: ""
    /**
     * Returns false when the key is absent and true for any value other than "NO_CARD".
     */
    fun hasSdCard(data: Map<String, String>): Boolean {
        val value = data["Camera.Menu.SD0"] ?: return false
        return value != "NO_CARD"
    }

    /**
     * A failed query reports false; otherwise only a status containing both "S" and "00:00" counts
     * as not recording, so "S 00:00" gives false while "00:05" or a missing key (read as "") gives
     * true.
     */
    suspend fun isRecording(): Boolean {
        val response = queryStatus("Camera.Record.Status")
        if (!response.isSuccess())
            return false
        val property = response.getProperty("Camera.Record.Status")
        return !(property.contains("S") && property.contains("00:00"))
    }

    fun parseRecordingFlag(data: Map<String, String>): Boolean {
        val value = data["Camera.Preview.MJPEG.status.record"] ?: return false
        // Only the exact "Recording" or a case-insensitive "ON" counts; any other value, like
        // "OFF", is false.
        return value == "Recording" || value.equals("ON", ignoreCase = true)
    }

    suspend fun getRecordingStatus(): Map<String, String> {
        val response = queryStatus("Camera.Preview.MJPEG.status.*")
        return if (response.isSuccess()) response.getMap() else emptyMap()
    }
    /**
     * 紧急录像
     */
    suspend fun triggerEmergencyRecord(): Response {
        return setProperty("Video", "rec_emer")
    }

    /**
     * 回放控制：进入 / 退出
     */
    suspend fun setPlaybackMode(enter: Boolean): Response {
        return setProperty("Playback", if (enter) "enter" else "exit")
    }

    suspend fun setRecording(work: Boolean): Response {
        return setProperty("Video", if (work) "recordon" else "recordoff")
    }

    /**
     * 恢复出厂设置
     */
    suspend fun factoryReset(): Boolean = setProperty("FactoryReset", "FactoryReset").isSuccess()

    suspend fun resetNetwork(): Response {
        return setProperty("Net", "reset");
    }
    /**
     * 同步设备时间，未传入时间时使用当前时间
     */
    @SuppressLint("SimpleDateFormat")
    suspend fun setTime(date: Date? = null): Response {
        // Fields are zero-padded and joined by '$' in year, month, day, 24-hour hour, minute,
        // second order, formatted in the device's default time zone.
        val tag = SimpleDateFormat("yyyy\$MM\$dd\$HH\$mm\$ss").format(date ?: Date())
        return setProperty("TimeSettings", tag)
    }

    suspend fun setProperty(property: String, value: String): Response {
        return executeCommand("SET", "property=$property", "value=$value")
    }

    suspend fun setWifiSsid(ssid: String): Response {
        return setProperty("Net.WIFI_AP.SSID", ssid);
    }

    suspend fun setWifiPassword(pws: String): Response {
        return setProperty("Net.WIFI_AP.CryptoKey", pws);

    }

    /**
     * 检查 Camera.Capture.Remaining 是否不为 "0"
     */
    suspend fun isCapturing(): Boolean {
        val response = queryStatus("Camera.Capture.*")
        println("==========getgetSdCard  "+ response.getMap())
        return response.getMap()["Camera.Capture.Remaining"] != "0"
    }

    suspend fun setWorkMode(mode: String): Response {
        return setProperty("sysworkmode", mode)

    }
    suspend fun powerOff(): Response {
         return setProperty("Camera.System.Power", "Off")

    }

    suspend fun setCameraId(mode: String): Response {
       // Unlike setProperty, the property and value arrive pre-joined in one query string under
       // the "setcamid" action.
       return executeCommand("setcamid", "property=Camera.Preview.Source.1.Camid&value=$mode")

    }

    suspend fun setAppMode(mode: String): Response {
        return setProperty("APPInterface", mode)
    }

    private suspend fun queryProperty(fileInfo: String): Response {
        return executeCommand("GET", "property=$fileInfo")
    }

    suspend fun uploadFile(file: File, progressListener: ProgressListener): String {
        return client.uploadFirmware(host,file, progressListener).await()
    }

    /**
     * The default code -1 stands for no parsed reply; isSuccess accepts only 0, and getProperty
     * returns "" for absent keys, so absent and empty values look the same to callers.
     */
    class Response(private val code: Int = -1, private val map: Map<String, String> = emptyMap()) {
        fun getCode(): Int = code
        fun getMap(): Map<String, String> = map

        fun getProperty(name: String): String {
            println("===name:$name")
            return map[name] ?: ""
        }

        fun isSuccess() = code == 0
    }

    /* ===========================================================================================
        HTTP
    ============================================================================================*/
    private suspend fun executeCommand(action: String, vararg query: String?): Response {
        // For example, GET with "property=Camera.Menu.*" becomes
        // "action=GET&property=Camera.Menu.*"; a null vararg entry is joined as the text "null".
        val parameters = if (query.isEmpty()) {
            "action=$action"
        } else {
            "action=$action&${query.joinToString("&")}"
        }

        try {
            return this.client.getAsync(url = commandUrl, query = parameters, converter = this.responseParser).await();
        }catch (e:Exception){
            e.printStackTrace()
        }
        return Response();
    }

    suspend fun capture(): Response = setProperty("Video", "capture")
    suspend fun deleteFile(fileInfo: String): Response {
        return executeCommand("DEL", "property=${toProtocolPath(fileInfo)}");
    }

    /**
     * Runs getSync on the calling thread, so it blocks until the reply or failure arrives and
     * suits code outside coroutines.
     */
    fun deleteFileSync(fileInfo: String): Response = executeCommandSync("DEL","property=${toProtocolPath(fileInfo)}");

    private fun executeCommandSync(action: String, vararg query: String): Response {
        val parameters = if (query.isEmpty()) "action=$action" else "action=$action&${query.joinToString("&")}"
        return try {
            this.client.getSync(url = commandUrl, query = parameters, converter = responseParser)
        } catch (e:Exception){
            e.printStackTrace()
            Response()
        };
    }
    suspend fun formatSdCard(): Boolean = setProperty("SD0", "format").isSuccess()

    /**
     * "$baseUrl/DCIM/a.mp4" loses the baseUrl prefix and becomes "$DCIM$a.mp4"; a plain
     * "/DCIM/a.mp4" gives the same result, while a URL on another host keeps its scheme with
     * slashes turned into '$'.
     */
    private fun toProtocolPath(path: String): String {
        return if (path.startsWith("http")) {
            path.replace(baseUrl, "").replace("/", "$")
        } else {
            path.replace("/", "$")
        }
    }

    /**
     * "Camera.Menu.X" passes unchanged, "Videores" and "Imageres" map to their differently cased
     * keys, and any other key such as "Flicker" gets the "Camera.Menu." prefix.
     */
    fun toMenuKey(key: String): String {
        return when {
            key.startsWith("Camera.Menu.") -> key
            key == "Videores" -> "Camera.Menu.VideoRes"
            key == "Imageres" -> "Camera.Menu.ImageRes"
            else -> "Camera.Menu.$key"
        }
    }

    /**
     * The command string is sent as a GET property name, so wildcards like "Camera.Preview.*" work
     * here too.
     */
    suspend fun sendCommand(cmd: String): Response = queryStatus(cmd)

    suspend fun getLiveStreamId(): String {
        return getPreviewStatus().getProperty("Camera.Preview.RTSP.av");
    }

    fun getRtspUrl(id: String): String {
        return "rtsp://$host/LiveRTSP/av$id"
    }

    fun mediaListParser(): MediaListParser = mediaListParser

    /**
     * mediaType 1, 3 and 4 select Photo, Event and Parking; 2 and any other value fall back to
     * Normal, and camid is sent as the action itself.
     */
    suspend fun getMediaFilesByType(from:Int = 0, count : Int = 99999999 , mediaType:Int, camid:String):List<Media>{
        val originType = when(mediaType){
            1-> "Photo"
            3-> "Event"
            4-> "Parking"
            2-> "Normal"
            else-> "Normal"
        }
       val parameters = "action=${camid}&property=$originType&format=all&from=$from&count=$count&backward="
        try {
            return client.getAsync<List<Media>>(url = commandUrl, query = parameters, converter = mediaListParser()).await();
        }catch (e:Exception){
            e.printStackTrace()
        }
        return emptyList();
    }


    /**
     * rear switches the action from DIR to reardir; from and count page through the listing,
     * twenty entries by default.
     */
    suspend fun getMediaFilesInDirectory(directoryName: String, rear: Boolean = false, from: Int = 0, count: Int = 20): List<Media> {
        val parameters = when {
            rear -> "action=reardir&property=$directoryName&format=all&from=$from&count=$count&backward="
            else -> "action=DIR&property=$directoryName&format=all&from=$from&count=$count&backward="
        }
        try {
            return client.getAsync<List<Media>>(url = commandUrl, query = parameters, converter = mediaListParser()).await();
        }catch (e:Exception){
            e.printStackTrace()
        }
        return emptyList();
    }

    suspend fun getMediaFilesFiltered(video: Boolean, from: Int = 0, count: Int = 100, rear: Boolean = false, emr: Boolean = false): List<Media> {
        // emr takes precedence over video, so video=true with emr=true still lists Event, and
        // video=false with emr=false lists Photo.
        val originType = when {
            emr -> "Event"
            video -> "DCIM"
            else -> "Photo"
        }
        val parameters = when {
            rear -> "action=reardir&property=$originType&format=all&from=$from&count=$count&backward="
            else -> "action=dir&property=$originType&format=all&from=$from&count=$count&backward="
        }
        try {
            return client.getAsync<List<Media>>(url = commandUrl, query = parameters, converter = mediaListParser()).await();
        }catch (e:Exception){
            e.printStackTrace()
        }
        return emptyList();

    }
}
