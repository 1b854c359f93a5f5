/*
 * Connects to a device over Wi‑Fi, finds firmware and EDog data files to download, and uploads
 * firmware to the device. It checks each server entry against files already in the media cache
 * directory. connection(), checkFw() and updateFW() each show loading through Event, do their work
 * in a coroutine from getScope(), then hide loading and report an outcome. connection() and
 * updateFW() first call setActiveCase() so that later getCase() calls come after it. init() must
 * run first, because every callback goes through the nullable event and is skipped while it is
 * unset. checkFw() adds the list from getEDogCheckList() ahead of the firmware entries, and each
 * queued file name fits the pattern its cache scan matches.
 */
package cn.renvofen.kyt.ui.home.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import app.album.MediaFileHelper
import app.album2.DownloadInfo
import app.core.Logger
import app.device.ChipType
import app.device.DeviceInfo2
import app.device.ProgressListener
import app.download.FirmwareFileBean
import app.firmware.FirmwareService
import cn.renvofen.kyt.R
import base.BaseViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mode.ModeStore

class ConnectionViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    BaseViewModel(lifecycleOwner, context) {
    /**
     * Receives every UI callback. It stays null until init(), so callbacks made before then are
     * dropped while the work itself still runs.
     */
    private var event: Event? = null
    /**
     * Must run before connection(), checkFw() or updateFW() for their results to reach the UI; a
     * second call replaces the earlier receiver.
     */
    fun init(event: Event) {
        this.event = event
    }

    // 连接设备并检查是否需要固件升级
    fun connection() {
        event?.onShowLoading(true)
        println("connection1===${System.currentTimeMillis()}")
        // On ChipType.None the method hides loading, reports onNotConnectionTargetWifi() and
        // returns before setActiveCase() or any coroutine starts.
        val targetWifi = isConnectionTargetWifi()
        if (targetWifi == ChipType.None) {
            event?.onShowLoading(false)
            event?.onNotConnectionTargetWifi()
            return
        }
        // Called with the detected chip type before launching, so every getCase() call in the
        // coroutine comes after it.
        setActiveCase(targetWifi)
        println("connection2===${System.currentTimeMillis()}")
        //       连接wifi
        getScope()
            .launch {
                // Status is read before the work flag is touched; a null result is only acted on
                // after the delay below.
                val info = getCase().getStatus()
                // When work is enabled it is switched off, and time sync runs as a child
                // coroutine, so the callbacks below don't wait for it; the parent job still
                // completes only after syncTime() finishes.
                if (getCase().isWorkEnabled()) {
                    getCase().setEnabled(false)
                    launch {
                        getCase().syncTime()
                    }
                }
                println("connection3===${System.currentTimeMillis()}")
                // The 500 ms pause happens on every path, so loading stays up at least that long
                // after getStatus() returns, even when it returned null.
                delay(500)
                event?.onShowLoading(false)
                if (null == info) {
                    event?.onConnectionFailed()
                    return@launch
                } else {
                    delay(100)
                    // Both conditions are needed to offer an update: a non-empty needUpdateFW with
                    // no SD card falls through to onConnectionSuccess(info).
                    if (info.needUpdateFW.isNotEmpty() && getCase().hasSdCard()) {
                        // 需要固件升级
                        event?.onHasNewFwVersion(info)
                    } else {
                        event?.onConnectionSuccess(info)
                    }
                }
                return@launch
            }
    }

    /**
     *检查更新
     */
    fun checkFw() {
        event?.onShowLoading(true)
        getScope().launch {
            // Only server entries whose deviceMid is among the models recorded in ModeStore are
            // considered below.
            val serverFirmwares = FirmwareService.instance.checkUpdate()
            // 已经记录的机型
            val fwModes = ModeStore.instance.getFwModes()
            // 需要更新的fw
            var downloadList = ArrayList<DownloadInfo>()
            // 检查需要更新的EDog
            getEDogCheckList().let { edogDownloadList ->
                if (edogDownloadList.isNotEmpty()) {
                    // EDog entries are added first, so they lead the combined list handed to
                    // onDownloadFW().
                    downloadList.addAll(edogDownloadList)
                }
            }
            if (serverFirmwares.isNotEmpty()) {
                // 和需要更新的数据比较  对比出需要显示的数据
                var pairs = ArrayList<Pair<String, FirmwareFileBean>>()
                var modes = ArrayList<FirmwareFileBean>()

                serverFirmwares.let { data ->
                    data.forEach {
                        // With no recorded models nothing from the server is queued here, though
                        // EDog entries may still be.
                        if (fwModes.contains(it.deviceMid)) {
                            modes.add(it)
                        }
                    }
                }

                println("djkhfjkdshfdjkshf  11 $fwModes  $modes")

                for (firmware in modes) {

                    Logger.logInfoWithTag(" list item==== $firmware ", "ota")
                    firmware.let {
                        // Every key gets the "_fw" suffix, so the mid choice below always resolves
                        // to ("fw", ".bin") in this loop.
                        pairs.add("${it.deviceMid}_fw" to it)
                    }
                }

                // Holds the normalized model of the pair being checked; it is overwritten for each
                // pair before being compared with the cached file name.
                var updateTime = ""
                pairs.forEach {
                    // Entries with id -1 are skipped entirely: no cache check and no download.
                    if (null != it.second && it.second.id != -1) {
                        // Underscores and spaces become hyphens so the version fits in one
                        // underscore-separated segment of the file name, e.g. "V1_2 beta" becomes
                        // "V1-2-beta".
                        updateTime = it.second.firmwareModel.replace("_", "-").replace(" ", "-")
                        val mid = kotlin.run {
                            if (it.first.endsWith("_fw")) {
                                Pair("fw", ".bin")
                            } else {
                                Pair("edog", ".csv")
                            }
                        }
                        val downloadDirectory = MediaFileHelper.getCacheDirectory()
                        // A file matches when it starts with "fw" and ends, ignoring case, with
                        // "_<deviceMid>.bin", e.g. "fw_V1-2_H600B.bin" for "H600B".
                        val files = downloadDirectory.listFiles()?.let { files ->
                            val newFiles = ArrayList<File>()
                            files.forEach { file ->
                                if (file.name.startsWith(mid.first) && file.name.endsWith(
                                        "_" + it.first.replace(
                                            "_fw", ""
                                        ) + ".bin", true
                                    )
                                ) {
                                    newFiles.add(file)
                                }
                            }
                            return@let newFiles
                        }
                        if (files != null && files.isNotEmpty()) {
                            // Two or more matching files are all deleted, and the server copy is
                            // queued whatever its version.
                            if (files.size > 1) {
                                // 本地有多个固件文件时全部删除后重新下载
                                files.forEach { file ->
                                    file.delete()
                                }
                                // A download URL that is empty or contains "null" is not queued;
                                // after the deletes above, the model then has no local file.
                                if (it.second.downloadUrl.isNotEmpty() && !it.second.downloadUrl.contains("null")) {
                                    val fileName = "fw_${it.second.firmwareModel.replace("_", "-").replace(" ", "-")}_${
                                        it.first.replace(
                                            "_fw", ""
                                        )
                                    }.bin"
                                    println("hzsdgjasddbajh 11  ${it.second.firmwareModel}")
                                    downloadList.add(
                                        DownloadInfo(
                                            it.second.downloadUrl, fileName, 0L, it.second.firmwareHash
                                        )
                                    )
                                }
                            } else {
                                // With exactly one cached file, its version is the second
                                // underscore-separated segment. For example, "fw_V1-2_H600B.bin"
                                // gives "V1-2", and a server model "V1_3" normalizes to "V1-3".
                                // The two differ, so a download is queued; an equal segment queues
                                // nothing.
                                val hasNewVersion = kotlin.run {
                                    if (mid.second == ".bin") {
                                        files[0].name.split("_")[1].run {
                                            length > 0 && this != updateTime
                                        }
                                    } else {
                                        (files[0].name.split("_")[1].replace(
                                            mid.second, ""
                                        ).toIntOrNull() ?: -1).let { version ->
                                            version != -1 && version.toString() != updateTime
                                        }
                                    }
                                }

                                Log.d("123->", "UploadService updateTime=$updateTime  hasNewVersion=$hasNewVersion ")
                                Logger.logInfoWithTag("UploadService updateTime=$updateTime  hasNewVersion=$hasNewVersion ", "ota")
                                // Only a differing version leads to a download here, and the
                                // single existing file is not deleted at this point.
                                if (hasNewVersion) {
                                    if (it.second.downloadUrl.isNotEmpty() && !it.second.downloadUrl.contains(
                                            "null"
                                        )
                                    ) {

                                        val fileName = "${mid.first}_${it.second.firmwareModel.replace("_", "-").replace(" ", "-")}_${
                                            it.first.replace(
                                                "_fw", ""
                                            )
                                        }${mid.second}"
                                        downloadList.add(
                                            DownloadInfo(
                                                it.second.downloadUrl, fileName, 0L, it.second.firmwareHash
                                            )
                                        )
                                    }
                                }
                            }
                        } else if (it.second.downloadUrl.isNotEmpty() && !it.second.downloadUrl.contains("null")) {
                            // With no cached file for this model, the server copy is queued under
                            // the fw_<model>_<deviceMid>.bin name that the scan above looks for.
                            val firmwareModel = it.second.firmwareModel.replace("_", "-").replace(" ", "-")
                            println("hzsdgjasddbajh 22  ${it.first} ${it.second.downloadUrl}")
                            val fileName = "fw_${firmwareModel}_${it.first.replace("_fw", "")}.bin"
                            downloadList.add(
                                DownloadInfo(
                                    it.second.downloadUrl, fileName, 0L, it.second.firmwareHash
                                )
                            )
                        }

                    }

                }

            }
            println("djkhfjkdshfdjkshf  22 $downloadList")
            // A non-empty list goes to onDownloadFW(); this method itself downloads nothing.
            if (downloadList.isNotEmpty()) {
                Logger.logInfoWithTag(" downloadList == $downloadList ", "ota")
                event?.onDownloadFW(downloadList)
            } else {
                event?.onNoNewFW()
            }
        }.invokeOnCompletion {
            // Runs on normal end, on exception and on cancellation, so loading is always hidden. A
            // non-null cause is reported as onNoNewFW(); cancellation also gives a non-null cause.
            event?.onShowLoading(false)
            if (null != it) {
                event?.onNoNewFW()
            }
        }


    }


    /**
     * Builds download entries for the EDog models recorded in ModeStore. Each model's server info
     * is fetched, compared against matching cache files, and queued when missing or outdated.
     * Returns an empty list when no models are recorded.
     */
    private suspend fun getEDogCheckList(): List<DownloadInfo> {
        var updateTime: String = ""
        var dataList = ArrayList<Pair<String, FirmwareFileBean>?>()
        var downloadList = ArrayList<DownloadInfo>()
        var downloadModes = ModeStore.instance.getEDogeModes()

        Logger.logInfoWithTag("检查更新EDog", "edog")
        Logger.logInfoWithTag("已记录机型：$downloadModes", "edog")

        if (downloadModes.isEmpty()) {
            Logger.logInfoWithTag("没有记录机型  无法检查更新", "edog")
            return ArrayList()
        }

        // Server info is fetched one model at a time; entries whose URL is empty or ends with
        // "null" (any case) are dropped here.
        for (s in downloadModes) {
            Logger.logInfoWithTag("已记录机型：$s", "ota")
            kotlin.run {
                FirmwareService.instance.getUpdateInfo(s).let {
                    if (it.downloadUrl.isNotEmpty() && !it.downloadUrl.endsWith("null", true)) {
                        dataList.add(s to it)
                    }
                }
            }
        }
        Log.d("123->", "UploadService getUpdateInfo  dataList$dataList")

        dataList.forEach {
            // dataList only ever receives non-null pairs, so the !! holds; entries with id -1 are
            // skipped.
            if (null != it!!.second && it.second.id != -1) {
                updateTime = it.second.firmwareModel.replace("_", "-").replace(" ", "-")
                // Keys ending in "_fw" look for fw_*.bin files and all others look for edog_*.csv
                // files, so one set of matching and version logic serves both.
                val mid = kotlin.run {
                    if (it.first.endsWith("_fw")) {
                        Pair("fw", ".bin")
                    } else {
                        Pair("edog", ".csv")
                    }
                }

                println("jsklaskdlasmjdk  ${it.first}  ${it.second}")

                val downloadDirectory = MediaFileHelper.getCacheDirectory()
                // Files are matched by prefix and by "_<key>" plus the extension, e.g.
                // edog_12_M1.csv for key M1; unlike checkFw(), this suffix match is
                // case-sensitive.
                val files = downloadDirectory.listFiles()?.let { files ->
                    val newFiles = ArrayList<File>()
                    files.forEach { file ->
                        if (file.name.startsWith(mid.first) && file.name.endsWith(
                                "_" + it.first.replace(
                                    "_fw", ""
                                ) + mid.second
                            )
                        ) {
                            newFiles.add(file)
                        }
                    }
                    return@let newFiles
                }
                if (files != null && files.isNotEmpty()) {
                    // For .csv files the second segment must parse as an integer. "edog_12_M1.csv"
                    // gives 12, which differs from a server model "13" and so needs a download. A
                    // non-numeric segment yields -1 and never triggers one.
                    val hasNewVersion = kotlin.run {
                        if (mid.second == ".bin") {
                            files[0].name.split("_")[1].run {
                                length > 0 && this != updateTime
                            }
                        } else {
                            (files[0].name.split("_")[1].replace(
                                mid.second, ""
                            ).toIntOrNull() ?: -1).let { version ->
                                version != -1 && version.toString() != updateTime
                            }
                        }
                    }

                    Log.d("123->", "UploadService updateTime=$updateTime  hasNewVersion=$hasNewVersion ")
                    Logger.logInfoWithTag(
                        "机型：${it.first}  版本=$updateTime  是否需要下载=$hasNewVersion", "edog"
                    )

                    // Old files are deleted only when an update is needed and the URL is usable,
                    // so an unusable URL keeps the existing file.
                    if (hasNewVersion) {
                        try {
                            if (it.second.downloadUrl.isNotEmpty() && !it.second.downloadUrl.contains(
                                    "null"
                                )
                            ) {
                                // 删除已有的 Edog
                                files?.forEach { file ->
                                    file.delete()
                                }

                                // The name uses the firmwareModel as sent, not the
                                // hyphen-normalized updateTime, together with the full mode key.
                                val fileName = "edog_${it.second.firmwareModel}_${it.first}.csv"
                                downloadList.add(
                                    DownloadInfo(
                                        it.second.downloadUrl, fileName, 0L, it.second.firmwareHash
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            Logger.logException(e)
                            e.printStackTrace()
                        }
                    }
                } else {
                    try {

                        Log.d("123->", "UploadService updateTime=$updateTime  本地没有文件")
                        // With no local file for this model, the server copy is queued whenever
                        // its URL is usable.
                        if (it.second.downloadUrl.isNotEmpty() && !it.second.downloadUrl.contains("null")) {
                            println("jsklaskdlasmjdk  ${it.second.firmwareModel}  ${it.first}")

                            val fileName = "edog_${it.second.firmwareModel}_${it.first}.csv"
                            downloadList.add(
                                DownloadInfo(
                                    it.second.downloadUrl, fileName, 0L, it.second.firmwareHash
                                )
                            )
                        }
                    } catch (e: Exception) {
                        Logger.logWarning("UploadService  Exception=$e")
                        Logger.logException(e)
                        e.printStackTrace()
                    }
                }
            }
        }
        return downloadList
    }

    /**
     * Fire and forget: no loading state or callback reports the outcome of stopRecording().
     */
    fun stopRecord() {
        getScope().launch {
            getCase().stopRecording()
        }
    }

    /**
     * Uploads the given local firmware files to the device one after another and reports success
     * or failure through onShowMessage(). It repeats the Wi‑Fi check and case selection of
     * connection().
     */
    fun updateFW(filePaths: List<String>) {
        event?.onShowLoading(true)
        val targetWifi = isConnectionTargetWifi()
        if (targetWifi == ChipType.None) {
            event?.onShowLoading(false)
            event?.onNotConnectionTargetWifi()
            return
        }
        setActiveCase(targetWifi)
        getScope().launch {
            val sortedPaths = ArrayList<String>()
            // H600B 的固件排在最前面
            filePaths.forEach {
                // Each H600B path is inserted at index 0, so H600B files come first in reverse of
                // their given order; e.g. [a, x_H600B, b, y_H600B] becomes [y_H600B, x_H600B, a,
                // b].
                if (it.contains("H600B")) {
                    sortedPaths.add(0, it)
                } else {
                    sortedPaths.add(it)
                }
            }
            try {

                Log.d("123->", "updateFW file size=${sortedPaths.size}")
                //固件更新
                File(MediaFileHelper.getCacheDirectory(), "Log.txt").also {
                    if (!it.exists()) {
                        it.createNewFile()
                    }
                }


                var results = ArrayList<Pair<Int, String>>()
                sortedPaths.forEachIndexed { index, s ->
                    Log.d("123->", "updateFW file=$s")
                    // Uploads run in sequence, each told the total count and its own index, with a
                    // 300 ms pause after each file; the progress listener only logs.
                    results.add(getCase().uploadFirmware(File(s), sortedPaths.size, index, object : ProgressListener {
                        override fun onRequestProgress(writeSize: Long, length: Long, done: Boolean) {
                            Log.d("123->", "UploadProgress writeSize=${writeSize}  length=${length}  done=${done}")
                        }
                    }))
                    delay(300)
                }

                // The update counts as successful if any upload returned code 0, even when others
                // failed.
                val found = results.find { it.first == 0 }

                // The success message is posted from a new coroutine switched to Dispatchers.Main,
                // while the failure path calls the callbacks directly in the current coroutine.
                if (found != null) {
                    getScope().launch {
                        withContext(Dispatchers.Main) {
                            event?.onShowLoading(false)
                            event?.onShowMessage(R.string.text_update_success)
                        }
                    }
                } else {
                    event?.onShowLoading(false)
                    event?.onShowMessage(R.string.failed)
                }

            } catch (e: Exception) {
                // An exception from any upload ends the loop, so later files are not sent, and it
                // is reported as a failure.
                e.printStackTrace()
                event?.onShowLoading(false)
                event?.onShowMessage(R.string.failed)
            }
        }
    }

    /**
     * Callbacks through which this view model reports to its UI; onShowLoading(false) is sent on
     * every finishing path of connection(), checkFw() and updateFW().
     */
    interface Event {
        fun onShowLoading(show: Boolean)
        fun onNotConnectionTargetWifi()
        fun onHasNewFwVersion(info: DeviceInfo2)
        fun onConnectionSuccess(info: DeviceInfo2)
        fun onConnectionFailed()
        fun onNoNewFW()
        fun onDownloadFW(map: List<DownloadInfo>)
        fun onShowMessage(msgRes: Int)
    }
}
