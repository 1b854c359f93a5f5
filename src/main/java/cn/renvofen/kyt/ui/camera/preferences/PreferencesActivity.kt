/*
 * Hosts the camera preferences screen. onCreate inflates the layout, registers a Wi-Fi listener
 * and builds a PreferenceViewModel by reflection, then passes itself to onInit so the view model
 * can call back through the PreferenceView methods. Lists of items pushed to showPreferences go to
 * a recycler adapter that is created once and then reused. Item edits come back through onChange
 * and go to onPreferenceChange. Leaving the screen posts a timestamp to the app-wide
 * FirmwareViewModel.
 */
package cn.renvofen.kyt.ui.camera.preferences

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.album.MediaFileHelper
import app.core.ImageLoader
import app.download.DownloadDialog
import app.firmware.FirmwareViewModel
import app.preference.DialogCallback
import app.preference.DialogItem
import app.preference.PreferenceAdapter
import app.preference.ViewBuilder
import app.preference.ViewDelegate
import cn.renvofen.kyt.R
import cn.renvofen.kyt.app.App
import cn.renvofen.kyt.app.WifiStatusObserver
import cn.renvofen.kyt.ui.camera.CameraActivity
import cn.renvofen.kyt.ui.camera.preferences.widget.HeaderView
import cn.renvofen.kyt.ui.camera.preferences.widget.NormalPreferenceView
import m.mifan.acase.core.preferences.setupAdapter
import m.mifan.ui.widget.SimpleToolbar

class PreferencesActivity : CameraActivity(), PreferenceViewModel.PreferenceView, DialogItem.OnChangeListener {
    lateinit var viewModel: PreferenceViewModel
    private lateinit var cachedAdapter: PreferenceAdapter
    private var adapter: PreferenceAdapter? = null
    /**
     * Resolved on first use, which is the first back press; if the Application is not App it
     * throws instead of returning a view model.
     */
    private val appViewModel by lazy {
        val application = application
        if (application is App) application.getViewModelProvider()[FirmwareViewModel::class.java] else throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
    }


    /**
     * Gives HeaderView for special rows and NormalPreferenceView for every other row.
     */
    val viewFactory: ViewBuilder = PreferenceViewFactory()

    /**
     * Reached from the Wi-Fi disconnect listener: it shows the check-Wi-Fi toast and closes the
     * screen, whatever the flag is.
     */
    override fun setEnabled(enable: Boolean) {
        ImageLoader.showToast(this,   R.string.check_wifi)
        finish()
    }

    /**
     * Downloads a single file into the media cache directory, with a callback that takes no
     * action.
     */
    override fun showInfo(downloadUrl: String, fileName: String) {
        val destPath = MediaFileHelper.getCacheDirectory()
        val downloadDialog = DownloadDialog(this, destPath)
        Log.d("123->", "onStartDownload=" + downloadUrl)
        downloadDialog.startDownload(
            listOf(
                DownloadDialog.DownloadItem(
                    downloadUrl,
                    fileName
                )
            ), DownloadCallback()
        )
    }

    override fun showNotice(resId: Int) {
        ImageLoader.showToast(this, resId)
    }


    override fun showPreferences(preferences: List<DialogItem>) {
        // The recycler lookup and adapter setup run only on the first call; later calls only
        // replace the list on that same adapter.
        if (adapter == null) {
            val recyclerView = findViewById<RecyclerView>(R.id.viewRecyclerView)
            adapter = recyclerView.setupAdapter(viewFactory, this)
        }
        adapter?.preferences = preferences
    }

    override fun showToast(resId: Int) {
        ImageLoader.showToast(this, resId)
    }

    override fun onFinish() {
        ImageLoader.showToast(this, R.string.opt_failed)
    }

    override fun onBackPressed() {
        // The millisecond clock is cut to its low 32 bits by toInt, so the posted value can be
        // negative.
        appViewModel.refreshTime().postValue(System.currentTimeMillis().toInt())
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
        setContentView(R.layout.activity_preferences)

        // The toolbar's back arrow goes through onBackPressed, so it also posts the refresh value.
        findViewById<SimpleToolbar>(R.id.viewToolbar).setNavigationOnClickListener { onBackPressed() }
        // Only disconnection acts, by finishing the screen; a connection event is ignored.
        WifiStatusObserver.getInstance().addObserver(this, object : WifiStatusObserver.StateListener {
            override fun onWifiConnected(appOnForeground: Boolean) {

            }

            override fun onWifiDisconnected(appOnForeground: Boolean) {
                setEnabled(appOnForeground)
            }
        })
        // getConstructor needs a public (LifecycleOwner, Context) constructor and throws
        // NoSuchMethodException if there is none; this activity fills both roles.
        val constructor = PreferenceViewModel::class.java.getConstructor(
            LifecycleOwner::class.java, Context::class.java
        )
        viewModel = constructor.newInstance(this, this)
        // Must run before any onChange, because viewModel is lateinit and reading it earlier
        // throws.
        viewModel.onInit(this)
    }

    override fun onShowLoading(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.viewLoading).visibility =
            if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Only the changed item is forwarded; displayValue and clearImmediately are not used.
     */
    override fun onChange(preference: DialogItem, displayValue: Boolean, clearImmediately: DialogCallback?) {
        viewModel.onPreferenceChange(preference)
    }

    /**
     * Both callbacks are empty, so scan results and completion cause nothing here.
     */
    private class DownloadCallback : DownloadDialog.ScanListener {
        override fun onScanned(path: List<String>) {
        }

        override fun onComplete() {
        }

    }

    private class PreferenceViewFactory : ViewBuilder {
        override fun createSpecialView(context: Context): ViewDelegate {
            return HeaderView(context)
        }

        override fun createView(context: Context): ViewDelegate {
            return NormalPreferenceView(context)
        }


    }
}
