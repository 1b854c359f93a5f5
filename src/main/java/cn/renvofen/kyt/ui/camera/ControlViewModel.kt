/*
 * Connects a camera device, reached through the inherited `case`, to a control screen that
 * implements ControlEvent. Methods called by the screen launch coroutines on `scope`, call the
 * device and report back through `event`. Case.Listener callbacks push device events back along
 * the same path. onInit must run before anything else, because it stores `event` and binds the
 * listener, and every other method reads `event`. Recording time is shown in one of two ways: for
 * LyCase a one-second RepeatingTask runs it, and for MSCase a status-polling loop runs it, gated
 * by `countdownAllowed`.
 */
package cn.renvofen.kyt.ui.camera

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.album.MediaFileHelper
import base.BaseViewModel
import app.core.Logger
import app.device.CaseManager2
import app.device.PlayerViewHost
import app.device.RepeatingTask
import app.device.WorkMode
import app.device.WorkState
import app.menu.CaseMode
import app.menu.MSCase
import app.ly.LyCase
import app.shortcut.ShortcutMenuItem
import cn.renvofen.kyt.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import live.player.LivePlayerListener
import m.mifan.acase.core.Case
import java.io.File

/**
 * Receives device callbacks as Case.Listener once onInit has bound it, and follows the owner's
 * lifecycle through onLifecycleChange.
 */
class ControlViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    BaseViewModel(lifecycleOwner, context), Case.Listener {

    /**
     * Callback surface the screen implements; every call below is made from the view model's
     * coroutines or from listener callbacks.
     */
    interface ControlEvent {

        // ========= UI 基础能力 =========
        fun onFinish()
        val isLoading: Boolean

        fun onShowLoading(show: Boolean)
        fun onShowMessage(resId: Int)
        fun showToast(message: String)

        fun onRefreshView()

        fun isVisible(): Boolean
        // ========= 模式 / 能力 =========
        fun setGpsState(enabled: Boolean)
        fun setGpsEnabled(enabled: Boolean)

        fun setCurrentMode(mode: String)
        fun setCaseMode(mode: String)
        fun onShutterMode(mode: Int)

        // ========= 设置项 =========
        fun onSettingChanged(key: String, value: String,revert: Boolean)

        // ========= 相机状态 =========
        fun onCameraIdChanged(id: Int)
        fun onSyncState(state: WorkState)
        fun onStateSynced(state: WorkState)

        fun onShutterResult(result: Case.ShutterResult)
        fun onRecordingChanged(recording: Boolean)
        fun onCountdown(second: Int,recording: Boolean)
        /**
         * Callers that pass only the text get the default `true`.
         */
        fun onRecTimeChanged(s: String, default: Boolean = true)

        // ========= 录制 / UI 状态 =========
        fun setRecordingUi(recording: Boolean, resetTime: Boolean)
        fun isRecordingUi(): Boolean

        /**
         * A call with no argument means emergency recording is on.
         */
        fun onEmrRecording(emr: Boolean=true)

        // ========= 业务事件 =========
        fun onAlbumOpened()
    }

    /**
     * Reading this before onInit throws UninitializedPropertyAccessException, so onInit must come
     * first.
     */
    private lateinit var event: ControlEvent

    /**
     * Created on first access without synchronization. It ticks every 1000 ms into a
     * ProgressCallback that holds this view model, and only updateRecordTime starts it, for
     * LyCase.
     */
    private val recordTimer by lazy(LazyThreadSafetyMode.NONE) {
        RepeatingTask(ProgressCallback(this@ControlViewModel), 1000L)
    }

    /**
     * Pairs a camera id with its label; the array position is the index the UI uses.
     */
    private val cameraModes: Array<Pair<Int, String>> =
        arrayOf(
            0 to "F",
            1 to "R",
            2 to "F/R",
            3 to "R/F"
        )

    /**
     * Linear scan for the entry whose id equals cameraId, e.g. cameraId 3 gives index 3; an id
     * with no entry falls back to index 0.
     */
    fun getCameraModeIndex(): Int {
        cameraModes.forEachIndexed { index, pair ->
            if (pair.first == cameraId) {
                return index
            }
        }
        return 0
    }

    /**
     * Looks up by position, so an index outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    fun getCameraModeId(index: Int): Int {
        return cameraModes[index].first
    }

    /**
     * Matches on the id (`first`), not on the position, and returns "" when no entry has that id.
     */
    fun getCameraModeName(index: Int):String{
        return cameraModes.find { it.first == index }?.second.orEmpty()
    }

    /**
     * Builds a new array on every read.
     */
    val modeNames: Array<String>
        get() = cameraModes.map { it.second }.toTypedArray()

    /**
     * Ids are not in array order: position 0 holds id 3 and position 2 holds id 0.
     */
    private val photoSizes: Array<Pair<Int, String>> =
        arrayOf(
            3 to "5MP",
            2 to "8MP",
            0 to "12MP"
        )

    val sizeNames: Array<String>
        get() = photoSizes.map { it.second }.toTypedArray()

    /**
     * Same scan as getCameraModeIndex, e.g. photoSizeType 0 gives index 2; an unmatched id gives
     * 0.
     */
    fun getPhotoSizeIndex():Int{
        photoSizes.forEachIndexed { index, pair ->
            if (pair.first==photoSizeType){
                return index
            }
        }
        return 0
    }

    /**
     * Matches on the id, so getPhotoSizeName(0) returns "12MP", not the label at position 0.
     */
    fun getPhotoSizeName(index: Int):String{
        return photoSizes.find { it.first == index }?.second.orEmpty()
    }

    /**
     * Looks up by position, e.g. getPhotoSizeId(0) returns 3.
     */
    fun getPhotoSizeId(index: Int):Int{
        return photoSizes[index].first
    }

    fun getCaseMode(): String = case.getModeValue()

    /**
     * Mode value remembered from the device, set in onInit and setWorkMode. resumeLiveViewPlay
     * switches the device back to it when the live mode differs.
     */
    private var caseState = ""
    /**
     * The starting value 3 is the first entry, so getPhotoSizeIndex starts at 0.
     */
    var photoSizeType = 3
        private set
    /**
     * Starts empty. getSettingValueByKey then yields "" and updateSettingValue does nothing for
     * any key.
     */
    var settings: Array<ShortcutMenuItem> = emptyArray()
        private set

    var gpsEnabled = false
        private set
    var isPreviewing = false
        private set
    var recording = false
        private set

    /**
     * Updated only when switchCamera(targetId) succeeds or when onCameraChanged reads the id back
     * from the device.
     */
    var cameraId = 0
        private set
    var connected = false
        private set
    var settingsOpen = false
        private set
    var emrSupported = false
        private set

    /**
     * Gates each iteration of the MSCase polling loop. For non-Ly devices, updateRecordTime sets
     * it true and pauseRecordTime sets it false.
     */
    var countdownAllowed = true

    /**
     * Passed to the player as its event listener in attachLivePlayer.
     */
    private val viewListener: LivePlayerListener = NoOpCallback()
    private var livePlayer: PlayerViewHost? = null

    /**
     * Guards only the no-argument switchCamera against overlapping calls.
     */
    private var switchingCamera = false

    /**
     * When true, the next resumeLiveViewPlay clears it and skips playback once. liveViewPlay and
     * the throttled branch of onShutterResult reset it to false.
     */
    @Volatile
    var resumeSkipped = false
    /**
     * 初始化：必须最先调用
     */
    fun onInit(event: ControlEvent) {
        this.event = event

        // Registers this view model for device callbacks, tied to the lifecycle owner.
        case.bindEvent(lifecycleOwner, this)
        // The camera's pushed events (Ly socket) arrive while this runs; release() stops it.
        scope.launch { case.startCameraEvent() }

        // Captured before any await, so caseState reflects the mode at init time.
        caseState = case.getModeValue()
        event.onShowLoading(true)
        // The invokeOnCompletion below hides loading on every exit of this coroutine, including
        // the early returns and cancellation.
        scope.launch {

            val state:WorkState? = case.getWorkState()
            // With no state, the UI is reset to not-recording with its time cleared, and nothing
            // else is synced.
            if (state == null) {
                event.onShowMessage(R.string.case_ui_core_sync_state_error)
                event.setRecordingUi(false, true)
                return@launch
            }

            println("====init 1")
            // Runs concurrently, so the GPS result may reach the UI before or after the state sync
            // below.
            scope.launch {
                gpsEnabled = case.checkGpsEnable()
                event.setGpsEnabled(gpsEnabled)
            }

            event.onSyncState(state)
            event.setCurrentMode(state.getResValue())

            // Action 1 with work=true reports an active recording, and action 2 with work=false
            // reports it stopped; both use the mode parsed from the device state.
            if (state.isRecordingFlag()) {
                event.onShutterResult(
                    Case.ShutterResult(
                        1,
                        true,
                        true,
                        case.parseMode(state.getModeValue())
                    )
                )
                updateRecordTime(state.getRecTimeValue())

                if (state.isEmrRecordingFlag()) {
                    event.onEmrRecording()
                }
            }else{
                event.onShutterResult(
                    Case.ShutterResult(
                        2,
                        true,
                        false,
                        case.parseMode(state.getModeValue())
                    )
                )
            }

            event.onStateSynced(state)
            event.setRecordingUi(state.isRecordingFlag(), false)

            // A maximum loop time of -1 ends init here and skips the delayed recheck.
            if (case.getMaxLoopTime() == -1) {
                return@launch
            }

            // After 1500 ms, a positive loop record time on a device that reported not recording
            // is treated as recording having started, and the UI is switched to it.
            delay(1500)
            if (!state.isRecordingFlag()) {
                val time = case.getLoopRecordTime()
                if (time > 0) {
                    event.onShutterResult(Case.ShutterResult(1, true, true, case.parseMode(state.getModeValue())))
                    updateRecordTime(time)
                    refreshEmrRecording()
                }
            }

        }.invokeOnCompletion { event.onShowLoading(false) }
        // Only MSCase gets this once-per-second status poll, which drives record time and EMR
        // state in place of recordTimer.
        if (CaseManager2.currentCase is MSCase) {
            // 每秒轮询一次录制状态
            scope.launch {
                // The loop has no exit of its own; it ends only when scope is cancelled, which
                // makes delay throw CancellationException.
                while (true) {
                    if (countdownAllowed && isActive) {
                        val status = case.sendCommand("Camera.Record.Status")

                        // The last space-separated token is shown as the record time, e.g. "A B
                        // 01:23" yields "01:23".
                        val value = status.split(" ").last()

                        println("jksdhbjkfhsjkhakd  $status   value=$value")

                        // Both checks run, so a status that contains both "E" and "R" ends with
                        // EMR reported as off.
                        if (status.contains("E")) {
                            event.onEmrRecording(true)
                        }

                        if (status.contains("R")) {
                            event.onEmrRecording(false)
                        }

                        event.onRecTimeChanged(value)

                        // Reconciles the UI with the device. If the UI shows recording but the
                        // status has "S" and "00:00", it reports stopped. If the UI shows idle and
                        // either marker is missing, it reports recording. Both cases use mode 1.
                        if (event.isRecordingUi() && status.contains("S") && status.contains("00:00")) {
                            event.onShutterResult(Case.ShutterResult(2, true, false, 1))
                        } else if (!event.isRecordingUi() && (!status.contains("S") || !status.contains("00:00"))) {
                            event.onShutterResult(Case.ShutterResult(1, true, true, 1))
                        }
                    }
                    delay(1000L)
                }
            }
        }
    }

    /**
     * Takes the first item with a matching key and returns "" when the key is absent or its value
     * is null.
     */
    private fun getSettingValueByKey(key: String): String {
        return settings.firstOrNull { it.key == key }?.value.orEmpty()
    }

    /**
     * Mutates the matching item in place; an absent key is silently ignored.
     */
    private fun updateSettingValue(key: String, value: String) {
        settings.firstOrNull { it.key == key }
            ?.value = value
    }

    /**
     * 拍照
     */
    fun capture() {
        // Checked synchronously before loading is shown, so no spinner appears without an SD card.
        if (!case.hasSdCard()) {
            event.onShowMessage(R.string.case_ui_core_no_scard)
            return
        }
        event.onShowLoading(true)
        scope.launch {
            // Type "0" with flag false; the boolean result only picks the message.
            val ok = case.capture("0", false)
            event.onShowMessage(
                if (ok) R.string.success else R.string.case_ui_core_operation_failed
            )
            event.onShowLoading(false)
        }
    }
    /**
     * 统一安全调用
     */
    private inline fun invokeSafely(
        ui: ControlEvent?,
        block: ControlEvent.() -> Unit
    ) {
        // Any Exception thrown by the block is printed and swallowed; a null `ui` skips the block
        // entirely.
        try {
            ui?.block()
        }catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    /**
     * 进入相册
     */
    fun enterAlbum() {
        // The player is stopped before the mode change so the album can take over.
        livePlayer?.stop(true)
        scope.launch {
            event.onShowLoading(true)
            // Only MSCase is switched into album mode. The result of applyMode is ignored, and
            // onAlbumOpened fires after 200 ms either way.
            if (CaseManager2.currentCase is MSCase) {
              case.applyMode(CaseMode.CASE_MODE_ALBUM_IN)
            }
            delay(200)
            event.onShowLoading(false)
            event.onAlbumOpened()
        }
    }

    /**
     * 打开设置
     */
    fun enterSettings() {

        // Stops the live view, then refreshes the screen after a 200 ms loading pause.
        livePlayer?.stop(true)
        scope.launch {
            event.onShowLoading(true)
            delay(200)
            event.onShowLoading(false)
           event.onRefreshView()
        }
    }

    /**
     * Timestamp of the last non-3 shutter result, used by onShutterResult's 1000 ms window.
     */
    private var lastShutterTime = 0L

    fun updateFW(filePaths:List<String>) {

            // Loading is shown here and never hidden by this method; updateFwFiles gets this view
            // model to report progress and completion.
            event.onShowLoading(true)
            scope.launch { updateFwFiles(filePaths, this@ControlViewModel) }
    }

    fun shortcutMenuSet(key: String,value: String) {
        event.onShowLoading(true)
        scope.launch {
            // The old value is read before setOption, so a failure can push it back to the UI.
            val oldValue = getSettingValueByKey(key)
            val ok = case.setOption(key, value)
            // Waits 500 ms whatever the outcome.
            delay(500)
            if (ok) {
                updateSettingValue(key, value)
                event.onSettingChanged(key, value,false)
            }else{
                // Failure sends the previous value with revert=true, so the UI rolls back its
                // control. A key with no entry sends "".
                event.onSettingChanged(key, oldValue,true)
            }
            event.onShowLoading(false)
            if (!ok) {
                event.onShowMessage(R.string.opt_failed)
            }
        }
    }

    fun startRecordingWithMode(flag: Boolean, work: Boolean) {
        if (!case.hasSdCard()) {
            event.onShowMessage(R.string.case_ui_core_no_scard)
            return
        }

        // work=true sends type "0" and work=false sends "1"; `flag` is passed through unchanged.
        val type = if (!work) 1 else 0

        event.onShowLoading(true)
        scope.launch {
            val ok = case.capture(type.toString(), flag)
            if (!ok) {
                event.onShowMessage(R.string.case_ui_core_operation_failed)
            }
            event.onShowLoading(false)
        }

    }


    /**
     * 切换前 / 后摄
     */
    fun switchCamera() {
        // A second call while a switch is pending returns at once.
        if (switchingCamera) return
        switchingCamera = true
        event.onShowLoading(true)

        scope.launch {
            // The result is ignored and cameraId is not touched here; onCameraChanged refreshes it
            // from the device.
            case.switchCamera(0)
            switchingCamera = false
            event.onShowLoading(false)
        }
    }

    /**
     * 按指定相机切换
     */
    fun switchCamera(targetId: Int) {
        event.onShowLoading(true)

        scope.launch {
            // cameraId and the UI change only when the device confirms; loading is hidden after
            // 1500 ms either way.
            if (case.switchCamera(targetId)) {
                cameraId = targetId
                event.onCameraIdChanged(targetId)
            }
            delay(1500)
            event.onShowLoading(false)
        }
    }


    fun updateEDog() {
        event.onShowLoading(true)
        scope.launch {
            try {
                // pair.second is the device's version parsed as an integer, and pair.first is the
                // text a candidate file name must contain. A parse failure lands in the catch
                // below.
                val pair = case.getEDogVersion()

                val deviceVersion = pair.second.toInt()

                val version = pair.first

                Log.d("123->", "UpdatePreference version=$deviceVersion  $version")
                Logger.logInfoWithTag("=============updateEDog=====  version=$deviceVersion  $version", "ota")
                // Candidates are cache files whose names start with "edog", end with ".csv" and
                // contain `version`, all compared case-insensitively.
                val files=MediaFileHelper.getCacheDirectory().listFiles()
                    .filter {
                        it.name.startsWith("edog", ignoreCase = true) &&
                                it.name.endsWith(".csv", ignoreCase = true) &&
                                it.name.contains(version, ignoreCase = true)
                    }

                if (files.isEmpty()) {
                    event.onShowLoading(false)
                    event.onShowMessage(R.string.text_already_latest_version)
                    return@launch
                }
                files.forEach {
                    println("=============updateEDog=====  ${it.absoluteFile}")
                    Logger.logInfoWithTag("=============updateEDog=====  ${it.absoluteFile}", "ota")
                }
                Logger.logInfoWithTag("=============updateEDog===== files.first()  ${files.first().absoluteFile}", "ota")

                // The new version is the second underscore-separated part of the name without
                // ".csv", e.g. "edog_105.csv" gives 105. Only the first listed file is considered.
                val newVersion = files.first().name.split("_")[1].replace(".csv","").toInt()
                Logger.logInfoWithTag("=============updateEDog===== newVersion  $newVersion", "ota")
                // Equal or older versions stop here, e.g. 105 against device version 105 reports
                // already latest.
                if (newVersion <= deviceVersion){
                    event.onShowLoading(false)
                    event.onShowMessage(R.string.text_already_latest_version)
                    return@launch
                }

                val file=files.first()

                val result = case.uploadEdogFile(file,WriteProgressListener())
                // A first element of 0 means the upload succeeded.
                if (result.first==0) {
                    scope.launch {
                        event.onShowLoading(false)
                        event.onShowMessage(R.string.success)
                    }
                } else {
                    event.onShowLoading(false)
                    event.onShowMessage(R.string.failed)
                    Log.d("123->", "UpdatePreference failed=" + result.second)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                event.onShowLoading(false)
                event.onShowMessage(R.string.failed)
            }
        }
    }

    /**
     * Plays whatever mode the device currently reports, then clears resumeSkipped so the next
     * resume is not skipped.
     */
    private fun liveViewPlay() {
        scope.launch {
            println("==============liveViewPlay() play")
            livePlayer?.play(case.getModeValue(), true)
            resumeSkipped = false
        }
    }

    /**
     * Shows EMR only when the device says it is active; it never turns EMR off.
     */
    private fun refreshEmrRecording() {
        scope.launch {
            if (case.isEmrRecording()) {
                event.onEmrRecording()
            }
        }
    }

    /**
     * The device is queried regardless, but the timer is updated only while the screen reports
     * itself visible. refreshLoop exposes this method.
     */
    private fun refreshLoopTime() {
        scope.launch {
            val seconds = case.getLoopRecordTime()
            if (event.isVisible()) {
                updateRecordTime(seconds)
            }
        }
    }

    /**
     * Creates the player once. A null delegate returns before `livePlayer` is set, so a later call
     * can try again.
     */
    fun attachLivePlayer(viewGroup: ViewGroup) {
        if (livePlayer == null) {
            val player = PlayerViewHost(scope, case.getPlayerDelegate() ?: return)
            player.addEventView(viewGroup, viewListener)
            livePlayer = player
        }
    }

    /**
     * Restarts the time display from the device's loop time, stopping it first when it is running.
     * For a non-Ly device this sets countdownAllowed false and then true.
     */
    fun refreshRecordingTime() {
        scope.launch {
            val seconds = case.getLoopRecordTime()
            if (!recordTimer.isRunning) {
                updateRecordTime(seconds)
            } else {
                pauseRecordTime()
                updateRecordTime(seconds)
            }

            // A positive loop time implies recording, so the EMR state is rechecked.
            if (seconds > 0) {
                refreshEmrRecording()
            }
        }
    }

    /**
     * Called on ON_RESUME. Playback is skipped once when resumeSkipped is set; otherwise the
     * device is returned to caseState before playing, if its mode has drifted.
     */
    fun resumeLiveViewPlay() {
        if (resumeSkipped) {
            resumeSkipped = false
            return
        }
        if (case.getModeValue() != caseState) {
            scope.launch {
                case.switchMode(caseState)
                livePlayer?.play(caseState, true)
            }
        } else {
            // Modes match, so playback starts directly without a coroutine.
            livePlayer?.play(case.getModeValue(), true)
        }
        println("==============resumeLiveViewPlay() play")
    }

    /**
     * Device shutter callback; action 3 skips the timestamp handling below.
     */
    override fun onShutterResult(result: Case.ShutterResult) {
        Log.d("123->", "ControlPreviewViewModel onShutterResult caseMode=" + result.caseMode)

        if (result.action != 3) {
            val now = System.currentTimeMillis()
            // A gap of at least 1000 ms clears resumeSkipped. The stamp is refreshed every time,
            // so results at 0 ms and 800 ms clear it only on the first.
            if (now - lastShutterTime >= 1000) {
                scope.launch {

                    resumeSkipped = false
                    lastShutterTime = System.currentTimeMillis()
                }
            }
            lastShutterTime = System.currentTimeMillis()
        }
        // Loading is hidden and the result forwarded after 500 ms; error code 3 is never shown as
        // a message.
        scope.launch {

            delay(500)
            event.onShowLoading(false)
            event.onShutterResult(result)
            if (!result.success && result.errorCode != 3) {
                showShutterMessage(result)
            }
        }
    }

    override fun onEmrRecordingChange(emr: Boolean) {
        event.onEmrRecording(emr)
    }

    /**
     * Waits 1500 ms before reading the camera id back, then updates the UI and restarts the live
     * view.
     */
    override fun onCameraChanged() {
        scope.launch {
            event.onShowLoading(true)
            delay(1500)
            cameraId = case.getCameraId()
            println("===cameraId=$cameraId")
            event.onCameraIdChanged(cameraId)
            event.onShowLoading(false)
            liveViewPlay()
        }
    }

    override fun onGpsUpdateState(gps: Boolean) {
        scope.launch {
            // When gps is false, checkGpsEnable is not called.
            gpsEnabled = gps && case.checkGpsEnable()
            // The combined value is stored and pushed to the UI.
            event.setGpsEnabled(gpsEnabled)
        }
    }

    override fun onMessage(message: String) {
        event.showToast(message)
    }

    /**
     * Stores the device's recording flag for later reads before notifying the UI.
     */
    override fun onRecordingChange(flag: Boolean) {
        recording = flag
        event.onRecordingChanged(flag)
    }


    /**
     * Unlike onShutterResult, this restarts or stops the time display and forwards the result
     * before the 500 ms delay.
     */
    override fun onSocketShutterResult(result: Case.ShutterResult) {
        Log.d("123->", "ControlPreviewViewModel onSocketShutterResult")
        if (result.action != 3) {
            // A result with work=true restarts the time display from 0, and one with work=false
            // stops it if running. For non-Ly devices these only toggle countdownAllowed.
            if (result.work) {
                if (!recordTimer.isRunning) {
                    updateRecordTime(0)
                } else {
                    pauseRecordTime()
                    updateRecordTime(0)
                }
            } else if (recordTimer.isRunning) {
                pauseRecordTime()
            }
        }
        scope.launch {
            event.onShutterResult(result)
            delay(500)
            event.onShowLoading(false)

            if (!result.success && result.errorCode != 3) {
                showShutterMessage(result)
            }
        }
    }

    // ======================= 摄像头 / 录制 =======================

    /** 紧急录制 */
    fun setEmrRecording() {
        event.onShowLoading(true)
        scope.launch {
            // Only LyCase shows EMR at once; for MSCase the polling loop's "E" check updates it.
            if (case.startEmrRecording()) {
                if (CaseManager2.currentCase is LyCase) {
                    event.onEmrRecording()
                }
            } else {
                event.onShowMessage(R.string.case_ui_core_operation_failed)
            }
            // MSCase keeps loading up an extra 1000 ms.
            if (CaseManager2.currentCase is MSCase) {
                delay(1000)
            }
            event.onShowLoading(false)
        }
    }

    fun setPlayBackMS()
    {
            // Does nothing for non-MS devices. onAlbumOpened fires only when the album mode is
            // applied.
            if (CaseManager2.currentCase is MSCase) {
                event.onShowLoading(true)
                scope.launch {
                    if (case.applyMode(CaseMode.CASE_MODE_ALBUM_IN)) {
                        event.onAlbumOpened()
                    }
                    event.onShowLoading(false)
                }

            }

    }

    /** 设置工作模式 */
    fun setWorkMode(mode: WorkMode) {
        event.onShowLoading(true)
        scope.launch {
            // caseState is re-read from the device after the switch, even on failure, so it always
            // matches the device's reported mode.
            val modeState = case.switchMode(mode.value)
            caseState = case.getModeValue()

            delay(500)
            // The live view restarts 500 ms after the switch, whether or not it succeeded.
            liveViewPlay()
            if (!modeState) {
                // On failure the UI's case mode is reset to what the device reports.
                event.setCaseMode( case.getModeValue())
                event.onShowMessage(R.string.case_ui_core_operation_failed)
            } else {
               val modeName= case.getModeName(mode.value)
                event.setCurrentMode(modeName)
                event.setCaseMode(mode.value)
            }
            event.onShowLoading(false)
        }
    }

    /** 重新开始录制 */
    fun reStartRecord() {
        event.onShowLoading(true)
        Logger.logWarning("reStartRecord  start")
        scope.launch {
            delay(300)
            Logger.logWarning("reStartRecord setWorkMode")

            // Non-MS devices switch to mode "1". MSCase leaves album mode and then sets work mode
            // "1", and the result of that second call is ignored.
            val modeState = if (CaseManager2.currentCase !is MSCase) {
                case.switchMode("1")
            } else {
                case.applyMode(CaseMode.CASE_MODE_ALBUM_OUT)
            }
            if (CaseManager2.currentCase is MSCase) {
                case.setModeWork("1",true)
            }
            Logger.logWarning("reStartRecord setWorkMode=$modeState")
            // Failure hides loading and shows a message but still falls through to restart the
            // live view.
            if (!modeState) {
                event.onShowMessage(R.string.case_ui_core_operation_failed)
                event.onShowLoading(false)
            }
            delay(300)
            println("==============liveViewPlay() play  reStartRecord")
            liveViewPlay()
            Logger.logWarning("reStartRecord end")
            delay(800)
            event.onShowLoading(false)
        }
    }

    /** 从设置页返回时重启录制 */
    fun reStartRecordFromSetting() {
        event.onShowLoading(true)

        Log.d("123->", "=======reStartRecordFromSetting")
        scope.launch {
            // Switches to mode "1" only when needed, then waits 500 ms.
            if (case.getModeValue() != "1") {
                case.switchMode("1")
                delay(500)
            }
            // Without an SD card, loading is hidden and recording is not started; the live view
            // restarts in both cases.
            if (!case.hasSdCard()) {
                event.onShowLoading(false)
            } else {
                case.setModeWork("1",true)

            }
            Log.d("123->", "=======reStartRecordFromSetting liveViewPlay")
            liveViewPlay()
        }
    }

    // ======================= UI 工具 =======================

    fun getErrorMessageRes(errorCode: Int): Int {
        // Codes 1 and 2 have their own messages and anything else is a generic failure. Callers
        // skip code 3 before reaching this.
        return when (errorCode) {
            1 -> R.string.case_ui_core_no_scard
            2 -> R.string.case_ui_core_storage_FULL
            else -> R.string.case_ui_core_operation_failed
        }
    }

    /**
     * For LyCase the timer restarts from `seconds`. Other devices ignore `seconds` and only
     * re-enable the polling loop.
     */
    fun updateRecordTime(seconds: Int) {
        if (CaseManager2.currentCase is LyCase) {
            recordTimer.start(seconds)
        }else{
            countdownAllowed=true
        }
    }

    /**
     * Mirror of updateRecordTime: LyCase stops the timer and other devices pause the polling loop.
     */
    fun pauseRecordTime() {
        if (CaseManager2.currentCase is LyCase) {
            recordTimer.stop()
        }else{
            countdownAllowed=false
        }
    }

    private fun showShutterMessage(result: Case.ShutterResult) {
        event.onShowMessage(getErrorMessageRes(result.errorCode))
    }

    /**
     * The `event` parameter shadows the ControlEvent field inside this method. Resume restarts
     * playback and time, pause stops the player, and destroy releases it.
     */
    override fun onLifecycleChange(event: Lifecycle.Event) {
        super.onLifecycleChange(event)
        when (event) {
            Lifecycle.Event.ON_CREATE -> {  }
            Lifecycle.Event.ON_START -> {  }
            Lifecycle.Event.ON_RESUME -> {
                resumeLiveViewPlay()
                refreshRecordingTime()
            }
            Lifecycle.Event.ON_PAUSE -> {
                livePlayer?.stop(true)
            }

            Lifecycle.Event.ON_STOP -> { }
            Lifecycle.Event.ON_DESTROY ->{ livePlayer?.release()}
            Lifecycle.Event.ON_ANY -> { }
        }

    }

    /**
     * Runs the base release first, then resets the device. runBlocking holds the calling thread
     * until releaseResources completes.
     */
    override fun release() {
        super.release()
        case.onReset()
        runBlocking { case.releaseResources() }
    }

    /**
     * Mode changes are tracked through caseState and setWorkMode instead of this callback.
     */
    override fun onModeChanged(new: String) {
    }

    override fun onAction(action: Int) {
    }

    /**
     * Module-internal accessors to private state; refreshLoop runs refreshLoopTime.
     */
    internal fun caseOf(): Case = case
    internal fun eventOf(): ControlEvent = event
    internal fun recordTimerOf(): RepeatingTask = recordTimer
    internal fun scopeOf(): CoroutineScope = scope
    internal fun refreshLoop() = refreshLoopTime()
}
