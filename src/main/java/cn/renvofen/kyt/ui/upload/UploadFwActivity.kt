/*
 * Shows the progress of a firmware update run by UpdateFwViewModel, which receives this activity
 * as its UpdateCallback and the file paths from the "fwPaths" intent extra. onCreate builds the
 * view model, resets the progress bar and disables the close button before calling startUpdate, so
 * the button becomes usable once onFinished reports a result.
 */
package cn.renvofen.kyt.ui.upload

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.core.ImageLoader
import cn.renvofen.kyt.R
import cn.renvofen.kyt.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_upload_fw.*

class UploadFwActivity : BaseActivity(), UpdateFwViewModel.UpdateCallback {

    lateinit var viewModel: UpdateFwViewModel

    private fun onCloseClick(v: View) {
        finish()
    }

    override fun showMessage(msg: Int) {
        ImageLoader.show(this, msg)
    }

    // Rescales the bar to the reported total on each call, so no percentage is needed; e.g.
    // current 300 of total 1200 shows a quarter-filled bar.
    override fun onProgress(current: Long, total: Long, done: Boolean) {
        viewStepText.setText(R.string.text_fw_update_step)
        viewProgress.max = total.toInt()
        viewProgress.progress = current.toInt()
    }

    override fun onUploadComplete(current: Long, total: Long, done: Boolean) {
    }

    // Whether the update succeeded or failed, the close button is enabled so the user can leave.
    override fun onFinished(isUpdated: Boolean) {
        if (isUpdated) {
            viewStepText.setText(R.string.text_fw_upload_complete)
        } else {
            viewStepText.setText(R.string.failed)

        }
        viewUploadComplete.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_fw)

        // A missing extra becomes an empty list, so startUpdate never receives null.
        var paths = intent.getStringArrayListExtra("fwPaths")
        if (paths == null) {
            paths = ArrayList<String>()
        }

        // Built by reflection through its (LifecycleOwner, Context) constructor, with this
        // activity passed as both.
        viewModel = UpdateFwViewModel::class.java.getConstructor(
            LifecycleOwner::class.java,
            Context::class.java
        ).newInstance(this, this)

        // Shows an empty 0..100 bar until the first onProgress call rescales it.
        viewProgress.max = 100
        viewProgress.progress = 0
        viewUploadComplete.isEnabled = false

        viewModel.startUpdate(this, paths)

        viewUploadComplete.setOnClickListener {
            onCloseClick(it)
        }
    }
}
