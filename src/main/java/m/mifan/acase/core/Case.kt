/*
 * Defines the base for a connected camera: subclasses supply the suspend device operations
 * (preview, recording, files, firmware, settings), and the base keeps the shared state and event
 * routing. That shared state is one Listener slot, a mode string and enabled and paused flags.
 * Shutter outcomes pass from setShutterResult or setSocketShutterResult through parseMode and
 * mapModeToAction into a ShutterResult and on to the listener. A listener is attached only through
 * bindEvent, one at a time, and is released by clearListener or by the owner's ON_DESTROY. Every
 * notify or send call does nothing while no listener is bound.
 */
package m.mifan.acase.core

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.device.BatteryInfo
import app.device.ChipType
import app.device.DeviceInfo2
import app.device.PlayerViewHost
import app.device.ProgressListener
import app.device.WorkState
import app.download.FirmwareFileBean
import app.download.UploadProgressListener
import app.menu.CaseMode
import app.preference.DialogItem
import app.ly.PreviewState
import app.shortcut.ShortcutMenuItem
import java.io.File
import java.io.UnsupportedEncodingException

/**
 * Open members return neutral defaults such as false, 0, -1, empty text or empty collections, so a
 * subclass overrides only what its device supports.
 */
abstract class Case {
    abstract fun release()
    abstract suspend fun getState(): PreviewState
    abstract fun getPlayerDelegate(): PlayerViewHost.PlayerDelegate?
    abstract suspend fun startEmrRecording(): Boolean
    abstract suspend fun isPowerOn(): Boolean
    /**
     * The base reports 0, which callers cannot tell apart from an empty battery.
     */
    open suspend fun getBatteryLevel(): Int {
        return 0
    }

    abstract suspend fun getBatteryInfo(): BatteryInfo?
    open suspend fun getVersion(): String {
        return ""
    }

    abstract fun hasSdCard(): Boolean
    abstract fun isModeAvailable(mode: String): Boolean
    abstract fun stopPreview()
    /**
     * With the base parseMode every mode parses to -1, so the action is 2. For example, "video"
     * with work=true still yields action 2 until a subclass maps it.
     */
    open fun setShutterResult(mode: String, work: Boolean, success: Boolean, errorCode: Int = -1) {
        val caseMode = parseMode(mode)
        val act = mapModeToAction(caseMode, work)
        sendShutterResult(ShutterResult(act, success, work, caseMode, errorCode))
    }

    /**
     * The message field defaults to empty and can be set after construction. toString leaves out
     * work, errorCode and message.
     */
    class ShutterResult(
        val action: Int,
        val success: Boolean,
        val work: Boolean,
        val caseMode: Int,
        val errorCode: Int = -1
    ) {
        var message: String = ""
        override fun toString(): String {
            return "ShutterResult[action=$action,success=$success,caseMode=$caseMode]"
        }
    }

    // Maps a parsed case mode to the shutter action code.
    fun mapModeToAction(modeKey: Int, work: Boolean): Int {
        // Worked cases: key 3 gives 1 when work is true and 2 when it is false. Keys 5 and 7 give
        // 3 whatever work is. Key 6 gives 4. Key 8 gives 5 or 6. Any other key, including the -1
        // from an unmapped mode, falls to 2.
        return when (modeKey) {
            1, 2, 3, 4 ->
                if (work) 1 else 2

            5, 7 ->
                3

            6 ->
                4

            8 ->
                if (work) 5 else 6

            else ->
                2
        }
    }

    /**
     * The result is dropped silently when no listener is bound.
     */
    fun sendShutterResult(result: ShutterResult) {
        listener?.onShutterResult(result)
    }

    /**
     * Uses the same mode-to-action mapping as setShutterResult but reports through
     * onSocketShutterResult, a separate callback.
     */
    open fun setSocketShutterResult(
        mode: String,
        work: Boolean,
        success: Boolean,
        errorCode: Int = -1
    ) {
        val caseMode = parseMode(mode)
        val act = mapModeToAction(caseMode, work)
        sendSocketShutterResult(
            ShutterResult(
                act,
                success,
                work,
                caseMode,
                errorCode
            )
        )
    }

    fun sendSocketShutterResult(result: ShutterResult) {
        listener?.onSocketShutterResult(result)
    }

    /**
     * Set only by bindEvent. It is cleared by clearListener or by the ON_DESTROY observer.
     */
    private var listener: Listener? = null
    /**
     * The base only reads and writes this through getModeValue and setModeValue and never acts on
     * it itself.
     */
    var mode: String = ""

    fun clearListener() {
        listener = null
    }

    fun notifyCameraChanged() {
        listener?.onCameraChanged()
    }

    /**
     * Computes the same action code that setShutterResult would send, without notifying anyone.
     */
    fun getModeAction(
        mode: String,
        work: Boolean
    ): Int {
        return mapModeToAction(parseMode(mode), work)
    }

    fun notifyRecording(work: Boolean) {
        listener?.onRecordingChange(work)
    }

    fun notifyGpsState(success: Boolean) {
        listener?.onGpsUpdateState(success)
    }

    abstract suspend fun deleteFiles(paths: List<String>): Map<String, Boolean>
    abstract suspend fun setModeWork(mode: String, work: Boolean): Boolean
    open suspend fun checkStopCarEnable(): Boolean {
        return false
    }

    abstract suspend fun getWorkState(): WorkState?
    abstract suspend fun capture(mode: String, work: Boolean): Boolean

    @Throws(UnsupportedEncodingException::class)
    abstract suspend fun readFileContent(filePath: String): String?
    abstract suspend fun getStatus(): DeviceInfo2?
    abstract suspend fun commitSettings()
    /**
     * -1 is the base value for a device that reports no maximum.
     */
    open fun getMaxLoopTime(): Int = -1
    abstract suspend fun sendCommand(cmd: String): String
    abstract suspend fun deleteFile(path: String): Boolean
    /**
     * When no camera is named, the default cameraId is "dir".
     */
    abstract suspend fun getMediaFiles(
        type: Int,
        page: Int,
        cameraId: String = "dir"
    ): List<Media>

    abstract suspend fun setSizeType(sizeType: Int): Boolean
    /**
     * The base result -1 paired with empty text is the not-supported outcome for devices without
     * firmware upload.
     */
    open suspend fun uploadFirmware(
        file: File,
        size: Int,
        id: Int,
        progressCallback: ProgressListener
    ): Pair<Int, String> {
        return -1 to ""
    }

    abstract fun getChip(): ChipType
    abstract suspend fun uploadFile(
        file: File,
        progressCallback: UploadProgressListener
    ): Pair<Int, String>

    abstract suspend fun stopRecording(): DeviceInfo2?
    abstract suspend fun toggleWork(work: Boolean): Boolean
    abstract suspend fun switchMode(mode: String): Boolean
    open fun onReset() {}

    abstract suspend fun getModeName(mode: String): String
    abstract suspend fun applyMode(mode: CaseMode): Boolean
    abstract suspend fun getModeParams(mode: String): Map<String, String>
    abstract suspend fun setModeParameter(mode: String, name: String, value: String): Boolean
    abstract suspend fun setOption(name: String, value: String): Boolean

    open suspend fun getUpdateInfo(model: String): FirmwareFileBean? = null
    open suspend fun getFirmwareInfo(model: String): FirmwareFileBean? = null
    open suspend fun checkModes(mode: String): Map<String, Boolean> {
        return emptyMap()
    }

    abstract suspend fun syncTime()
    open suspend fun getShortcutMenuItems(context: Context): Array<ShortcutMenuItem> {
        return arrayOf()
    }

    open suspend fun getValuesForKeys(keys: List<String>): Map<String, String> {
        return emptyMap()
    }

    abstract fun isResolutionKey(name: String): Boolean
    open suspend fun resetDevice(): Boolean {
        return false
    }

    abstract suspend fun uploadEdogFile(
        file: File,
        progressCallback: UploadProgressListener
    ): Pair<Int, String>

    open suspend fun loadPreferencesResult(context: Context): Result<List<DialogItem>> {
        return Result()
    }

    open suspend fun isRecording(): Boolean {
        return false
    }

    abstract suspend fun getRotation(): Int

    /** Seconds recorded so far; 0 while not recording */
    abstract suspend fun getLoopRecordTime(): Int

    /** Starts listening for the camera's pushed events, for cameras that send them */
    open suspend fun startCameraEvent() {}

    /** Keeps the camera's session alive */
    open fun sendHeartbeat() {}
    open suspend fun loadPreferences(context: Context): List<DialogItem> {
        return emptyList()
    }

    open suspend fun checkGpsEnable(): Boolean {
        return false
    }

    open suspend fun releaseResources() {}
    open suspend fun switchCamera(id: Int): Boolean = false
    abstract fun getLiveUrl(): String
    /** Id of the camera (front/rear) shown now; -1 when unknown */
    open suspend fun getCameraId(): Int = -1

    open suspend fun getIndex(): Int {
        return -1
    }

    open suspend fun formatSdcard(): Boolean {
        return false
    }

    open suspend fun isEmrRecording(): Boolean {
        return false
    }

    open suspend fun getEDogVersion(): Pair<String, String> {
        return "" to ""
    }

    /**
     * Subclasses override this to return keys 1 to 8 for mapModeToAction. The base -1 always lands
     * in its fallback branch.
     */
    open fun parseMode(mode: String): Int {
        return -1
    }

    open suspend fun checkProtectEnable(): Boolean {
        return false
    }

    /**
     * The defaults describe a failure with no data, which is what the base loadPreferencesResult
     * returns.
     */
    class Result<T>(
        var success: Boolean = false
    ) {
        var message: String? = null
        var data: T? = null
    }

    interface Listener {
        fun onCameraChanged()
        fun onShutterResult(result: ShutterResult)
        fun onSocketShutterResult(result: ShutterResult)
        fun onAction(action: Int)
        fun onEmrRecordingChange(emr: Boolean)
        fun onRecordingChange(recording: Boolean)
        fun onGpsUpdateState(gps: Boolean)
        fun onMessage(message: String)
        fun onModeChanged(mode: String)
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_READY = 1
        const val STATE_BUSY = 2
        const val STATE_DONE = 3
    }

    /**
     * Starts enabled and not paused. These flags change only through setEnabled and setPausedFlag,
     * and the base never checks them itself.
     */
    private var enabled = true
    private var paused = false

    fun isWorkEnabled(): Boolean = enabled
    fun isPaused(): Boolean = paused
    fun notifyEmrRecording(value: Boolean) {
        listener?.onEmrRecordingChange(value)
    }

    fun reportMessage(message: String) {
        listener?.onMessage(message)
    }

    fun getModeValue(): String = mode

    fun setModeValue(modeValue: String) {
        mode = modeValue
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setPausedFlag(value: Boolean) {
        paused = value
    }

    fun bindEvent(lifecycleOwner: LifecycleOwner, event: Listener): Boolean {
        // A second bind is refused and leaves the current listener in place, so the caller must
        // check the returned false.
        if (this.listener != null) {
            return false
        }
        listener = event
        // The bound reference is captured for an identity check. If the slot is freed with
        // clearListener and bound again, this old observer's ON_DESTROY then leaves the newer
        // listener untouched.
        val bound = event
        // On ON_DESTROY the observer removes itself and clears the listener if it is still the one
        // bound here, so a later bind succeeds again. clearListener also frees the slot but leaves
        // this observer registered.
        object : LifecycleEventObserver {
            override fun onStateChanged(
                source: LifecycleOwner,
                event: Lifecycle.Event
            ) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    lifecycleOwner.lifecycle.removeObserver(this)
                    if (listener === bound) listener = null
                }
            }

        }.also {
            // The observer is tied to this owner's lifecycle, so the slot follows that owner's
            // destruction rather than the Case's release.
            lifecycleOwner.lifecycle.addObserver(it)
        }
        return true
    }
}
