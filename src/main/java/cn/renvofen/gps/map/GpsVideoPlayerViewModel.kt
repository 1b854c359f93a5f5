/*
 * Loads a video's GPS fixes into gpsInfos from one of three sources: an external "gps_" file, a
 * separate data file of GPRMC lines, or GPSParser reading the video. It then replays them against
 * playback through the Event callbacks. A Timer calls onTimerChange, which turns
 * Event.position/Event.duration into an index into gpsInfos and reports speed, heading, coordinate
 * and the path drawn so far. start rebuilds that path up to the current position before starting
 * the timer. stop clears it, and release also cancels the coroutine scope used by loadVideo.
 */
package cn.renvofen.gps.map

import app.album.MediaFileHelper
import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.Log
import com.solnevo.camera.gpsparser.GPSParser
import com.solnevo.camera.gpsparser.GpsInfo
import com.solnevo.camera.gpsparser.Timer
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlin.math.abs

typealias MLatLng = LatLng

class GpsVideoPlayerViewModel(
    private val event: Event
) {

    /**
     * The player supplies position and duration, and they must be in the same unit, since only
     * their ratio is used as the progress fraction.
     */
    interface Event {

        fun onSpeedChange(speed: Int)

        fun onDirectionChange(direction: Int)

        fun onCoordinateChange(latitude: Float, longitude: Float)

        fun onCoordinatePathChange(path: MutableList<LatLng>, direction: Float)

        val duration: Long

        val position: Long

    }

    /**
     * Progress fraction seen on the previous tick; a smaller fraction on the next tick means
     * playback went backwards.
     */
    private var lastPos = 0f

    private val timer = Timer(::onTimerChange, 1000L)

    /**
     * A point counts as missing if either coordinate is exactly 0.0, not only when both are.
     */
    private fun isEmpty(latLng: LatLng): Boolean {
        return latLng.latitude == 0.0 || latLng.longitude == 0.0
    }

    /**
     * For "/a/b/v.mp4", fileName is "v.mp4" and videoFileDir is "/a/b/", the text before the first
     * occurrence of the name. The file is '|'-separated GpsInfo entries, the form saveGpsInfo
     * writes. A read failure yields an empty array.
     */
    internal fun loadExGpsInfo(context: Context, path: String): Array<GpsInfo> {
        val fileName = path
            .split("/")
            .last()
        val videoFileDir = path
            .split(fileName)
            .first()
        // Files not already named "gps_..." are resolved to their external GPS file
        val targetFile = if (!fileName.startsWith("gps_", ignoreCase = true)) {
            val gpsDirFile = File(MediaFileHelper.getGpsDirectory().absolutePath + "/gps_" + fileName)
            val gpsFile = if (gpsDirFile.exists()) gpsDirFile else File("${videoFileDir}/gps_$fileName")
            GpsVideoPlayerActivity.getLocalGpsGFile(context, gpsFile.absolutePath)
        } else File(path)

        val str = try {
            targetFile.readText()
        } catch (e: Exception) {
            return emptyArray()
        }

        return str.split("|").map { GpsInfo(it) }.toTypedArray()
    }

    private var gpsInfos = emptyArray<GpsInfo>()

    /**
     * Each line is prefixed with the line separator before parsing, and only lines containing
     * "GPRMC," are kept. A read error keeps the lines read before it.
     */
    internal fun loadGpsDataFile(gpsFile: File): Array<GpsInfo> {

        println("===== loadGpsDataFile gpsFile=${gpsFile.absolutePath}")

        val dataList = mutableListOf<String>()
        try {
            val reader = BufferedReader(InputStreamReader(gpsFile.inputStream(), "UTF-8"))
            while (true) {
                val line = reader.readLine()
                if (line == null) break
                dataList.add(System.lineSeparator() + line)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        println("======== loadGpsDataFile   dataList=${dataList}")

        val resultList = dataList
            .filter {
                it.contains("GPRMC,")
            }
            .map {
                GpsInfo(it)
            }

        println("======== loadGpsDataFile   resultList=${resultList}")

        val list = mutableListOf<GpsInfo>()

        // list grows in step with resultList, so list[i - 1] is the previous output entry. A run
        // of invalid fixes therefore repeats the last valid one, or the empty first placeholder:
        // statuses A,V,V give entry 0 three times.
        for (i in resultList.indices) {
            if (i == 0) {
                if (resultList[i].status == 'V') {
                    list.add(GpsInfo(""))
                } else {
                    list.add(resultList[i])
                }
                continue
            }

            val latitude = resultList[i].latitude
            val longitude = resultList[i].longitude
            // Invalid fixes repeat the previous entry
            if ((latitude == 0.0 && longitude == 0.0) || resultList[i].status == 'V') {
                list.add(list[i - 1])
            } else {
                list.add(resultList[i])
            }
        }

        return list.toTypedArray()
    }

    private fun onTimerChange(s: Int) {
        if (gpsInfos.isEmpty()) return
        // Example: position 30000 of duration 120000 gives 0.25, and with 400 fixes pos is 100.
        // getOrNull skips the tick when the fraction reaches 1 and pos equals the size.
        val posP = event.position * 1f / event.duration
        val pos = (gpsInfos.size * posP).toInt()
        val gpsInfo = gpsInfos.getOrNull(pos) ?: return
        // Speed is reported only strictly between 0 and 200 knots. For 10 knots, 18.52 truncates
        // to 18.
        if (gpsInfo.speed > 0 && gpsInfo.speed < 200f) {
            // knots to km/h
            event.onSpeedChange((gpsInfo.speed * 1.852).toInt())
        }
        // A heading outside ±360 is not reported, so the previous value stays on screen.
        if (abs(gpsInfo.angle) <= 360f) {
            event.onDirectionChange(gpsInfo.angle.toInt())
        }
        if (abs(gpsInfo.latitude.toFloat()) <= 360f && abs(gpsInfo.longitude.toFloat()) <= 360f) {
            event.onCoordinateChange(gpsInfo.latitude.toFloat(), gpsInfo.longitude.toFloat())
        }
        // Progress going backwards, such as a seek back or restart, rebuilds the whole path;
        // otherwise the current valid point is appended.
        if (posP < lastPos) {
            reset()
        } else {
            val latLng = LatLng(gpsInfo.latitude, gpsInfo.longitude)
            if (!isEmpty(latLng)) {
                pointList.add(latLng)
                event.onCoordinatePathChange(pointList, gpsInfo.angle)
            }
        }
        lastPos = posP
    }

    private val pointList = mutableListOf<LatLng>()

    /**
     * Clamping to size - 1 keeps a fraction of 1.0 inside the array. The angle of the last fix up
     * to pos becomes the reported heading, even when that fix has no coordinates.
     */
    private fun reset() {
        pointList.clear()
        val posP = event.position * 1f / event.duration
        val pos = (gpsInfos.size * posP).toInt().coerceAtMost(gpsInfos.size - 1)
        var angle = 0f
        for (index in 0..pos) {
            val info = gpsInfos[index]
            angle = info.angle
            if (info.latitude != 0.0 && info.longitude != 0.0) {
                pointList.add(LatLng(info.latitude, info.longitude))
            }
        }
        lastPos = posP
        event.onCoordinatePathChange(pointList, angle)
    }

    /**
     * True only when the duration metadata parses to a positive number and a frame can be
     * extracted. Any exception gives false, and the retriever is released in every case.
     */
    fun getLocalVideoSupportNative(videoPath: String?): Boolean {
        var mediaMetadataRetriever: MediaMetadataRetriever? = null
        try {
            mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(videoPath)
            val extractMetadata = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            var duration = 0
            if (extractMetadata != null) {
                duration = extractMetadata.toIntOrNull() ?: 0
            }
            Log.d("123->", "getLocalVideoDuration=${duration}")
            val frameAtTime = mediaMetadataRetriever.frameAtTime
            return duration > 0 && frameAtTime != null
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            try {
                mediaMetadataRetriever?.release()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * An external GPS file is checked first; GPSParser is asked only when there is none.
     */
    fun hasGps(context: Context, path: String): Boolean {
        if (GpsVideoPlayerActivity.hasExGps(context, path)) {
            return true
        } else {
            return GPSParser.hasGps(path)
        }
    }

    private val job: CompletableJob = Job()

    /**
     * Scope on the main dispatcher, tied to job so that release can cancel every load started by
     * loadVideo.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Sources are tried in order: external file, GPS data file, then parsing the video. The last
     * two branches call start on the main thread once data is in, and exceptions inside the IO
     * block are only printed.
     */
    fun loadVideo(
        context: Context,
        videoPath: String
    ) {
        mainScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    println("dgyufdgyusgfysufg ${GpsVideoPlayerActivity.hasExGps(context, videoPath)} ${GpsVideoPlayerActivity.hasGpsData(videoPath)}")
                    if (GpsVideoPlayerActivity.hasExGps(context, videoPath)) {
                        gpsInfos = loadExGpsInfo(context, videoPath)
                        println("jiagyuiafg ${gpsInfos.isEmpty()}  ${gpsInfos}")
                    } else {
                        if (GpsVideoPlayerActivity.hasGpsData(videoPath)) {
                            val gpsFile = GpsVideoPlayerActivity.getGpsDataFile(videoPath)
                            println("jhdfgyusfu ${gpsFile.absolutePath}")

                            gpsInfos = loadGpsDataFile(gpsFile)
                            withContext(Dispatchers.Main) {
                                start()
                            }
                        } else {
                            val gpsInfo = GPSParser.parse(videoPath)
                            println("jiagyuiafg =${gpsInfo} =${gpsInfo == null}")
                            withContext(Dispatchers.Main) {
                                if (gpsInfo != null) {
                                    // A null parse result leaves gpsInfos unchanged and the timer
                                    // is not started.
                                    gpsInfos = gpsInfo.toTypedArray()
                                    println("jiagyuiafg ${gpsInfos}")
                                    start()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Stops playback tracking, then cancels the scope, after which loadVideo can no longer launch
     * work.
     */
    fun release() {
        stop()
        mainScope.cancel()
    }

    /**
     * Nothing is written when no fixes are loaded, so an existing file at path is left as is.
     */
    fun saveGpsInfo(path: String) {
        if (gpsInfos.isEmpty()) return
        val str = gpsInfos.joinToString("|") {
            it.toFormatString()
        }
        try {
            File(path).writeText(str)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * gpsInfos must be loaded first, or the call does nothing. Drawing history up to the current
     * position lets a start in mid-video show the route already driven. Setting lastPos keeps the
     * first tick from calling reset.
     */
    fun start() {
        if (gpsInfos.isEmpty()) {
            return
        }
        pointList.clear()
        val posP = event.position * 1f / event.duration
        val pos = (gpsInfos.size * posP).toInt().coerceAtMost(gpsInfos.size - 1)
        var angle = 0f
        for (index in 0..pos) {
            val info = gpsInfos[index]
            angle = info.angle
            if (info.latitude != 0.0 && info.longitude != 0.0) {
                pointList.add(LatLng(info.latitude, info.longitude))
            }
        }
        lastPos = posP
        event.onCoordinatePathChange(pointList, angle)
        timer.start()
    }

    /**
     * Clearing pointList means the next start or reset redraws from gpsInfos.
     */
    fun stop() {
        println("====== timet stop")
        pointList.clear()
        timer.stop()
    }

    /**
     * Only the two letters after the dot are replaced: "/a/clip.TS" becomes "/a/clip.mp4". Other
     * paths are returned unchanged.
     */
    fun toMp4Name(path: String): String {
        return if (path.endsWith(".ts", ignoreCase = true)) {
            path.substring(0, path.length - 2) + "mp4"
        } else path
    }

}
