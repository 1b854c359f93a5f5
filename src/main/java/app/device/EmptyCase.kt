/*
 * Implements Case with fixed empty answers: most operations return false, "", 0, null, an empty
 * collection, or -1 paired with "" without contacting a device. Only three kinds of work are done.
 * Local files whose path contains "DCIM/INNOVV" can be deleted, and update and firmware
 * information is fetched through a new LyProtocol aimed at CAMERA_HOST.
 */
package app.device

import android.util.Log
import app.download.FirmwareFileBean
import app.download.UploadProgressListener
import app.ly.CAMERA_HOST
import app.ly.LyProtocol
import app.ly.PreviewState
import app.menu.CaseMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import m.mifan.acase.core.Case
import m.mifan.acase.core.Media
import java.io.File

class EmptyCase : Case() {

    override suspend fun toggleWork(work: Boolean): Boolean {
        return false
    }

    override suspend fun switchMode(mode: String): Boolean {
        return false
    }

    override suspend fun isPowerOn(): Boolean {
        return false
    }

    override suspend fun setOption(
        name: String,
        value: String
    ): Boolean {
        return false
    }

    override suspend fun setModeParameter(
        mode: String,
        name: String,
        value: String
    ): Boolean {
        return false
    }

    override suspend fun applyMode(mode: CaseMode): Boolean {
        return false
    }

    override suspend fun getModeParams(mode: String): Map<String, String> {
        return emptyMap()
    }

    override suspend fun getState(): PreviewState {
        return PreviewState()
    }

    override suspend fun syncTime(): Unit {
        return Unit
    }


    /**
     * Runs on the IO dispatcher and maps each path to whether it passed the path filter. For
     * example, ["/sdcard/DCIM/INNOVV/a.mp4", "/sdcard/x.mp4"] gives {a.mp4: true, x.mp4: false},
     * and the second file is never touched.
     */
    override suspend fun deleteFiles(paths: List<String>): Map<String, Boolean> =
        withContext(Dispatchers.IO) {
            paths.associateWith { path ->
                if (path.contains("DCIM/INNOVV", ignoreCase = true)) {
                    val file = File(path)
                    file.delete()
                    // true is returned even when File.delete fails or the file is absent.
                    true
                } else false
            }.also {
                // Logs the whole result map.
                Log.d("123->","删除文件结果："+it)
            }
        }


    override suspend fun commitSettings() = Unit

    override suspend fun sendCommand(cmd: String): String {
        return ""
    }

    /**
     * Same path filter as deleteFiles, but it runs on the caller's dispatcher.
     */
    override suspend fun deleteFile(path: String): Boolean {
        Log.d("123->","emptyCase 删除文件："+path)
        // Matching ignores case, so "dcim/innovv" also passes; as in deleteFiles, true does not
        // confirm that the file was removed.
        return if (path.contains("DCIM/INNOVV", ignoreCase = true)) {
            val file = File(path)
            file.delete()
            true
        } else false
    }

    override suspend fun uploadEdogFile(file: File, progressCallback: UploadProgressListener): Pair<Int,String>{
       // -1 with an empty message reports that no upload took place.
       return -1 to ""
    }

    override suspend fun uploadFile(file: File, progressCallback: UploadProgressListener): Pair<Int,String> {
        return -1 to ""
    }

    override suspend fun getMediaFiles(
        type: Int,
        page: Int,
        cameraId: String
    ): List<Media> {
        return emptyList()
    }

    override suspend fun getBatteryLevel(): Int {
        return 0
    }

    /**
     * null stands for an unknown work state.
     */
    override suspend fun getWorkState(): WorkState? {
        return null
    }

    override suspend fun setSizeType(sizeType: Int): Boolean {
        return false
    }

    override fun getChip(): ChipType = ChipType.None

    override fun getLiveUrl(): String {
        return ""
    }

    override suspend fun startEmrRecording(): Boolean {
        return false
    }

    override suspend fun getUpdateInfo(model: String): FirmwareFileBean? {
        // Creates a new LyProtocol on each call and returns its result unchanged, including null.
        return LyProtocol(CAMERA_HOST).getUpdateInfo(model)
    }

    override suspend fun getFirmwareInfo(model: String): FirmwareFileBean?{
        // Uses getFWUpdateInfo, whereas getUpdateInfo above uses the protocol's getUpdateInfo.
        return LyProtocol(CAMERA_HOST).getFWUpdateInfo(model)
    }


    override suspend fun getModeName(mode: String): String {
        return ""
    }

    override suspend fun setModeWork(
        mode: String,
        work: Boolean
    ): Boolean {
        return false
    }

    override suspend fun capture(
        mode: String,
        work: Boolean
    ): Boolean {
        return false
    }

    override fun isModeAvailable(mode: String): Boolean {
        return false
    }

    override fun isResolutionKey(name: String): Boolean {
        return false
    }

    override suspend fun readFileContent(filePath: String): String {
        return ""
    }

    /**
     * Status, stop-recording and battery queries all return null.
     */
    override suspend fun getStatus(): DeviceInfo2?  = null

    override suspend fun stopRecording(): DeviceInfo2? = null

    override suspend fun getBatteryInfo(): BatteryInfo? = null

    override fun hasSdCard(): Boolean = false

    override fun stopPreview() {
        // 空实现
    }

    override fun release() {
        // Only prints a message; no resources are held that would need releasing.
        println("==============EmptyCase release")
    }

    /**
     * No player delegate is provided.
     */
    override fun getPlayerDelegate() = null

    override suspend fun getRotation(): Int = 0

    override suspend fun getLoopRecordTime(): Int = 0
}
