package cn.renvofen.kyt.ui.camera

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.core.ImageLoader
import app.device.CaseManager2
import app.device.WorkMode
import app.device.WorkState
import app.firmware.FirmwareViewModel
import app.menu.MSCase
import app.support.LoadingDialog
import camera.SoundPlayer
import cn.renvofen.caeuicore.widget.ModeNavigationView
import cn.renvofen.caeuicore.widget.RecStatusTextView
import cn.renvofen.caeuicore.widget.ShutterActionButton
import cn.renvofen.kyt.R
import cn.renvofen.kyt.app.App
import cn.renvofen.kyt.ui.camera.album.CameraAlbumActivity
import cn.renvofen.kyt.ui.camera.preferences.PreferencesActivity
import kotlinx.coroutines.launch
import m.mifan.acase.core.Case
import m.mifan.ui.widget.SwitchImageView

/**
 * The camera's control screen: live view, video/photo mode, shutter (photo, start/stop recording
 * with the recording time), emergency recording, front/rear camera, GPS and EMR state, and the way
 * to the camera's settings and album. ControlViewModel talks to the camera and reports back through
 * ControlEvent. Opened after connecting; "filePaths" holds firmware files the user did not upload
 * yet, pushed from here with the firmware button.
 */
class ControlActivity : CameraActivity(), ControlViewModel.ControlEvent {
    private lateinit var viewModel: ControlViewModel
    private lateinit var loadingDialog: LoadingDialog
    private val soundPlayer = SoundPlayer()
    private var filePaths: List<String> = emptyList()
    private var recordingUi = false
    private var photoMode = false

    private val shutter by lazy { findViewById<ShutterActionButton>(R.id.viewShutter) }
    private val recTime by lazy { findViewById<RecStatusTextView>(R.id.viewRecTime) }
    private val modeNavigation by lazy { findViewById<ModeNavigationView>(R.id.viewModeNavigation) }

    /** The app-wide view model the album and settings screens post to when they close */
    private val appViewModel by lazy { (application as App).getViewModelProvider()[FirmwareViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)
        loadingDialog = LoadingDialog(this)
        filePaths = intent.getStringArrayListExtra("filePaths").orEmpty()

        // Before the first layout: ModeNavigationView divides its width by its child count.
        modeNavigation.setIcons(
            arrayOf(R.drawable.ic_control_mode_video, R.drawable.ic_control_mode_photo),
            R.color.control_mode_normal, R.color.control_mode_selected,
            ImageLoader.dp(modeNavigation, 8)
        )

        val constructor = ControlViewModel::class.java.getConstructor(
            LifecycleOwner::class.java, Context::class.java
        )
        viewModel = constructor.newInstance(this, this)
        viewModel.onInit(this)
        viewModel.attachLivePlayer(findViewById<ViewGroup>(R.id.viewPlayerContainer))
        onCameraIdChanged(viewModel.cameraId)

        // Coming back from the album restarts recording; coming back from the settings too.
        appViewModel.recordLiveData.observe(this) { viewModel.reStartRecord() }
        appViewModel.refreshTime().observe(this) { viewModel.reStartRecordFromSetting() }

        findViewById<View>(R.id.viewBack).setOnClickListener { finish() }
        shutter.setOnClickListener {
            if (photoMode) {
                viewModel.capture()
            } else {
                viewModel.scopeOf().launch { shutterCoroutine(false, viewModel, 1, !shutter.isWorking()) }
            }
        }
        modeNavigation.setOnNavigationItemSelectedListener(object : ModeNavigationView.OnItemSelectedListener {
            override fun onItemSelected(id: Int): Boolean {
                if (id != modeNavigation.selectedIconId) {
                    viewModel.setWorkMode(
                        if (id == R.drawable.ic_control_mode_photo) WorkMode(1, "0") else WorkMode(0, "1")
                    )
                }
                return true
            }
        })
        findViewById<View>(R.id.viewCamera).setOnClickListener {
            // Front and rear: the other of the first two camera modes.
            viewModel.switchCamera(viewModel.getCameraModeId(if (viewModel.getCameraModeIndex() == 0) 1 else 0))
        }
        findViewById<View>(R.id.viewEmr).setOnClickListener { viewModel.setEmrRecording() }
        findViewById<View>(R.id.viewAlbum).setOnClickListener {
            if (CaseManager2.currentCase is MSCase) viewModel.setPlayBackMS() else viewModel.enterAlbum()
        }
        findViewById<View>(R.id.viewSettings).setOnClickListener { viewModel.enterSettings() }
        findViewById<View>(R.id.viewUpdateFw).apply {
            visibility = if (filePaths.isEmpty()) View.GONE else View.VISIBLE
            setOnClickListener { viewModel.updateFW(filePaths) }
        }
        findViewById<View>(R.id.viewUpdateEDog).setOnClickListener { viewModel.updateEDog() }
    }

    override fun onDestroy() {
        if (loadingDialog.isDialogShowing()) loadingDialog.dismissDialog()
        soundPlayer.release()
        super.onDestroy()
    }

    // ========= ControlEvent =========

    override fun onFinish() {
        finish()
    }

    override val isLoading: Boolean
        get() = loadingDialog.isDialogShowing()

    override fun onShowLoading(show: Boolean) {
        if (show) {
            if (!isFinishing) loadingDialog.showDialog()
        } else if (loadingDialog.isDialogShowing()) {
            loadingDialog.dismissDialog()
        }
    }

    override fun onShowMessage(resId: Int) {
        ImageLoader.showToast(this, resId)
    }

    override fun showToast(message: String) {
        ImageLoader.showMessage(this, message)
    }

    override fun onRefreshView() {
        startActivity(Intent(this, PreferencesActivity::class.java))
    }

    override fun isVisible(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    override fun setGpsState(enabled: Boolean) {
        findViewById<SwitchImageView>(R.id.viewGps).isChecked = enabled
    }

    override fun setGpsEnabled(enabled: Boolean) {
        findViewById<SwitchImageView>(R.id.viewGps).isChecked = enabled
    }

    override fun setCurrentMode(mode: String) {
        findViewById<TextView>(R.id.viewModeText).text = mode
    }

    /** "1" is video, "0" photo: the mode bar, and the shutter as a photo button in photo mode */
    override fun setCaseMode(mode: String) {
        photoMode = mode == "0"
        if (shutter.isCapture() != photoMode) shutter.setCapture(photoMode)
        modeNavigation.selectChildAt(if (photoMode) 1 else 0)
    }

    /** A parsed case mode: 5 and 7 are the photo modes (shutter action 3) */
    override fun onShutterMode(mode: Int) {
        shutter.setCapture(mode == 5 || mode == 7)
    }

    override fun onSettingChanged(key: String, value: String, revert: Boolean) {
        // No shortcut settings on this screen; a failure is reported by the view model.
    }

    override fun onCameraIdChanged(id: Int) {
        findViewById<TextView>(R.id.viewCamera).text = viewModel.getCameraModeName(id)
    }

    override fun onSyncState(state: WorkState) {
        setCaseMode(state.getModeValue())
    }

    override fun onStateSynced(state: WorkState) {
        onEmrRecording(state.isEmrRecordingFlag())
    }

    /**
     * Actions 1 and 5 start recording, 2 and 6 stop it, 3 is a photo taken. Results the camera
     * sends by itself (Ly events, the MStar poll) land here as well, so the time follows them.
     */
    override fun onShutterResult(result: Case.ShutterResult) {
        if (!result.success) return
        when (result.action) {
            1, 5 -> if (!recordingUi) {
                setRecordingUi(true, true)
                soundPlayer.playVideoSound(this)
                viewModel.refreshRecordingTime()
            }

            2, 6 -> if (recordingUi) {
                setRecordingUi(false, false)
                if (viewModel.recordTimerOf().isRunning) viewModel.pauseRecordTime()
            }

            3 -> soundPlayer.playPhotoSound(this)
        }
    }

    override fun onRecordingChanged(recording: Boolean) {
        setRecordingUi(recording, false)
    }

    override fun onCountdown(second: Int, recording: Boolean) {
        recTime.text = String.format("%02d:%02d", second / 60, second % 60)
    }

    override fun onRecTimeChanged(s: String, default: Boolean) {
        recTime.text = s
    }

    override fun setRecordingUi(recording: Boolean, resetTime: Boolean) {
        recordingUi = recording
        shutter.setWorking(recording)
        recTime.visibility = if (recording) View.VISIBLE else View.GONE
        if (resetTime) onCountdown(0, recording)
    }

    override fun isRecordingUi(): Boolean = recordingUi

    override fun onEmrRecording(emr: Boolean) {
        findViewById<ImageView>(R.id.viewEmrBadge).visibility = if (emr) View.VISIBLE else View.GONE
    }

    override fun onAlbumOpened() {
        startActivity(Intent(this, CameraAlbumActivity::class.java))
    }
}
