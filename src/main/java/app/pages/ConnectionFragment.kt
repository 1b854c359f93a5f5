/*
 * Runs the connect screen. It builds a ConnectionViewModel, registers itself as that model's Event
 * listener, and starts a connection when the connect button is tapped. The view model reports back
 * through the Event callbacks. Loading changes toggle a LoadingDialog, success opens
 * ControlActivity, failure shows an alert, and being on the wrong Wi-Fi shows the Wi-Fi dialog.
 */
package app.pages

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import app.device.DeviceInfo2
import app.album2.DownloadInfo
import app.fragment.BaseViewFragment
import app.support.LoadingDialog
import camera.showWifiDialog
import cn.renvofen.kyt.R
import cn.renvofen.kyt.ui.camera.ControlActivity
import cn.renvofen.kyt.ui.home.viewmodel.ConnectionViewModel

class ConnectionFragment : BaseViewFragment() , ConnectionViewModel.Event {

    override val layoutRes: Int get() = R.layout.frg_connection

    private lateinit var viewModel: ConnectionViewModel
    /**
     * The dialog is built with requireContext() on first use, so it must first be touched while
     * attached. NONE does no locking, so that first access must not race across threads.
     */
    private val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(requireContext())
    }

    override fun onViewReady() {
        super.onViewReady()
        // The model is created by reflection through its (LifecycleOwner, Context) constructor,
        // with this fragment as owner. A missing constructor of that shape throws here, and a new
        // model is made each time the view becomes ready.
        viewModel = ConnectionViewModel::class.java
            .getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, requireContext())
        // Registers this fragment as the Event receiver before the click listener can call
        // connection().
        viewModel.init(this)
        requireView().findViewById<LinearLayout>(R.id.viewButtonConnection).setOnClickListener { onConnectClick(it) }
    }

    private fun onConnectClick(view: View) {
        viewModel.connection()
    }

    override fun onShowLoading(show: Boolean) {
        if (show) loadingDialog.showDialog()
        else loadingDialog.dismissDialog()
    }

    override fun onShowMessage(messageRes: Int) {

    }

    override fun onNoNewFW() {

    }

    override fun onDownloadFW(downloadList: List<DownloadInfo>) {

    }


    override fun onHasNewFwVersion(info: DeviceInfo2) {

    }

    override fun onConnectionFailed() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_connection_failed)
            .show()
    }

    override fun onConnectionSuccess(info: DeviceInfo2) {
        // The device info is not forwarded; ControlActivity starts from a plain intent.
        startActivity(Intent(requireContext(), ControlActivity::class.java))
    }

    override fun onNotConnectionTargetWifi() {
        showWifiDialog(requireContext())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
