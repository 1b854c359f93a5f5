/*
 * Home screen that drives the device connection flow through a ConnectionViewModel built with this
 * activity as both lifecycle owner and context. The activity is handed to the view model's init
 * and implements its Event callbacks, which show dialogs, toasts, the loading dialog or a download
 * dialog, or open the control and firmware upload screens. Buttons start a connection or a
 * firmware check through the view model, or open the album, information and teaching screens. Each
 * onStart asks again for storage or media permissions, and refusing from the rationale dialog ends
 * the whole process.
 */
package cn.renvofen.kyt.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner

import com.tbruyelle.rxpermissions2.RxPermissions

import camera.showWifiDialog
import cn.renvofen.kyt.R
import cn.renvofen.kyt.app.WifiStatusObserver
import cn.renvofen.kyt.ui.BaseActivity
import cn.renvofen.kyt.ui.RelatedInformationActivity
import cn.renvofen.kyt.ui.UseTeachingActivity
import cn.renvofen.kyt.ui.camera.ControlActivity
import cn.renvofen.kyt.ui.home.viewmodel.ConnectionViewModel
import cn.renvofen.kyt.ui.upload.UploadFwActivity

import app.device.DeviceInfo2
import app.downloader.DownloadProgressDialog
import app.album.MediaFileHelper
import app.album2.DownloadInfo
import app.core.Logger
import app.core.ImageLoader
import util.throttleClick
import app.support.LoadingDialog

import java.util.ArrayList

import kotlin.system.exitProcess

class HomeActivity : BaseActivity(),ConnectionViewModel.Event {
    //设备连接数据管理
    lateinit var viewModel: ConnectionViewModel
    /**
     * Null until onDownloadFW runs; each firmware download creates a new dialog and replaces the
     * previous reference.
     */
    private var downloader: DownloadProgressDialog? = null
    private val state = 1
    /**
     * NONE mode does no locking, so the dialog must only be touched from the main thread; it is
     * built on first use in onShowLoading, so nothing is created if loading is never shown.
     */
    private val loadingDialogLazy = lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this)
    }

    private val loadingDialog by loadingDialogLazy
    /**
     * Set in onCreate, which runs before onStart, so requestStoragePermissions can use it.
     */
    lateinit var rxPermissions: RxPermissions
    companion object {
        /**
         * Request code that onActivityResult compares against.
         */
        const val REQUEST_MANAGE_STORAGE = 123
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        WifiStatusObserver.getInstance().init(this)
        rxPermissions = RxPermissions(this)
        // Reflection needs a public constructor taking exactly (LifecycleOwner, Context); without
        // one newInstance throws and onCreate fails. The same activity fills both parameters.
        viewModel = ConnectionViewModel::class.java.getConstructor(
            LifecycleOwner::class.java, Context::class.java
        ).newInstance(this, this)
        viewModel.init(this)

        findViewById<TextView>(R.id.buttonEnter).setOnClickListener {
            throttleClick(it, block = {
                viewModel.connection()
            })
        }

        findViewById<LinearLayout>(R.id.buttonLocalAlbum).setOnClickListener {
            startActivity(Intent(this, LocalAlbumActivity::class.java))
        }
        findViewById<FrameLayout>(R.id.buttonInformation).setOnClickListener {
            startActivity(Intent(this, RelatedInformationActivity::class.java))
        }
        findViewById<FrameLayout>(R.id.buttonUseTeaching).setOnClickListener {
            startActivity(Intent(this, UseTeachingActivity::class.java))
        }
        // Hidden at start, so its listener only runs if the view is made visible later.
        findViewById<Button>(R.id.viewUpload).visibility = View.GONE
        findViewById<Button>(R.id.viewUpload).setOnClickListener {
            Logger.showLog(this,"edog")
        }
        findViewById<TextView>(R.id.buttonFW).setOnClickListener {
            viewModel.checkFw()
        }
    }

    /**
     * The Disposable returned by subscribe is not kept, so the subscription is never disposed with
     * the activity.
     */
    @SuppressLint("CheckResult")
    fun requestStoragePermissions(){
        // API 33 and above asks for the three granular media read permissions; older versions ask
        // only for WRITE_EXTERNAL_STORAGE.
        val permissions = if (Build.VERSION.SDK_INT >= 33){
            arrayOf(
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO)
        }else{
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // requestEach emits one result per permission, so on API 33+ three denied permissions can
        // each open their own dialog.
        rxPermissions.requestEach(*permissions)
            .subscribe {
            if (!it.granted){
                if (it.shouldShowRequestPermissionRationale){
                    // Denied but may still be asked again
                    AlertDialog.Builder(this)
                        .setTitle(R.string.be_careful)
                        .setMessage(
                            resources.getString(R.string.please_open) +
                                    (if(it.name == Manifest.permission.WRITE_EXTERNAL_STORAGE) resources.getString(R.string.storage_permission) else resources.getString(R.string.permission)) +
                                    resources.getString(R.string.without_permission_no_work)
                        )
                        .setPositiveButton(R.string.agree) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            // Re-runs the whole request, asking again for every permission in the
                            // array.
                            requestStoragePermissions()
                        }
                        .setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            // finish alone would leave the process running; exitProcess(0) stops
                            // it right away.
                            finish()
                            exitProcess(0)
                        }
                        .show()
                }else{
                    // Denied permanently, only the app settings can grant it
                    AlertDialog.Builder(this)
                        .setTitle(R.string.be_careful)
                        .setMessage(
                            resources.getString(R.string.please_open) +
                                    (if(it.name == Manifest.permission.WRITE_EXTERNAL_STORAGE) resources.getString(R.string.storage_permission) else resources.getString(R.string.permission)) +
                                    resources.getString(R.string.without_permission_no_work)
                        )
                        .setPositiveButton(R.string.agree) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            // After returning from settings the activity starts again, and onStart
                            // repeats the request.
                            openAppSettings()
                        }
                        .setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            finish()
                            exitProcess(0)
                        }
                        .show()
                }
            }
        }
    }

    fun openAppSettings() {
        val intent = Intent()
        // Needed because the settings screen is started as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // A "package" scheme URI with this app's packageName makes the details screen show this
        // app.
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_MANAGE_STORAGE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Environment.isExternalStorageManager()
            }
        }
    }
    /**
     * The dialog has no buttons and is closed by tapping outside or back.
     */
    override fun onConnectionFailed() {
        AlertDialog.Builder(this)
            .setMessage(R.string.case_ui_core_connection_failed).show()
    }
    /**
     * The received DeviceInfo2 is not put into the intent.
     */
    override fun onConnectionSuccess(info: DeviceInfo2) {
        startActivity(Intent(this, ControlActivity::class.java))
    }

    override fun onDownloadFW(downloadList: List<DownloadInfo>) {
        // Downloaded files go into the media cache directory.
        downloader = DownloadProgressDialog(this, MediaFileHelper.getCacheDirectory())
        // Both listener callbacks are empty, so nothing follows when scanning or the download
        // completes.
        downloader?.start(downloadList, object :
            DownloadProgressDialog.CompletionListener {
            override fun onFilesScanned(path: List<String>) {

            }
            override fun onComplete() {
            }
        })
    }
    /**
     * Confirm stops recording and opens the upload screen with the paths under "fwPaths"; cancel
     * opens the control screen with the same list under "filePaths".
     */
    override fun onHasNewFwVersion(info: DeviceInfo2) {
        AlertDialog.Builder(this)
            .setMessage(R.string.text_has_new_fw)
            .setPositiveButton(R.string.confirm) { _, _ ->
                viewModel.stopRecord()
                // Handler() uses the calling thread's looper; the upload screen opens 500 ms after
                // stopRecord is called.
                Handler().postDelayed({
                    // putStringArrayListExtra needs an ArrayList, so needUpdateFW is copied into
                    // one.
                    val updateFwList = ArrayList<String>()
                    updateFwList.addAll(info.needUpdateFW)
                    val intent = Intent(this, UploadFwActivity::class.java)
                    intent.putStringArrayListExtra("fwPaths", updateFwList)
                    startActivity(intent)
                },500)
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                val updateFwList = ArrayList<String>()
                // Same copy as on the confirm path, since each button builds its own intent.
                updateFwList.addAll(info.needUpdateFW)

                val intent = Intent(this, ControlActivity::class.java)
                intent.putStringArrayListExtra("filePaths", updateFwList)
                startActivity(intent)
            }
            .show()
    }

    override fun onNoNewFW() {
        // ImageLoader.showToast is what shows the latest-version message.
        ImageLoader.showToast(this, R.string.text_latest_version)
    }

    /**
     * Called with true to show and false to hide; the first call creates the dialog through the
     * lazy delegate.
     */
    override fun onShowLoading(show: Boolean) {
        if (show) {
            loadingDialog.showDialog()
        } else {
            loadingDialog.dismissDialog()
        }
    }

    override fun onNotConnectionTargetWifi() {
        // Raised by the view model when the phone is not on the device's Wi-Fi.
        showWifiDialog(this)
    }

    override fun onShowMessage(resId: Int) {
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including return from settings or other screens; permissions
        // already granted produce no dialog because only denied results are handled.
        requestStoragePermissions()
    }
}
