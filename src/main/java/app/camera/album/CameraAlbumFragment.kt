/*
 * Shows the camera's album as tabbed pages for movie, emergency and photo files. One
 * CameraAlbumViewModel serves as the pager's file delegate and its download delegate, and it
 * reports back through the AlbumEventListener callbacks. A selection mode is switched by the
 * select-all button through setBottomBarVisible, and it ends on a tab change, a delete, a finished
 * download or back. Downloads go through a DownloadProgressDialog into MediaFileHelper's directory
 * for the tab's type, and the saved files are then sent to the media scanner. Views come from
 * findViewCached, whose cache is cleared when the view is destroyed.
 */
package app.camera.album

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.album.MediaFileHelper
import app.album2.DownloadDelegate
import app.album2.DownloadInfo
import app.album2.FileDelegate
import app.core.CoreService
import app.device.CaseManager2
import app.downloader.DownloadProgressDialog
import app.firmware.FirmwareViewModel
import app.menu.MSCase
import ui.TabPagerAdapter
import app.picker.BaseMultiSelectFragment
import app.support.LoadingDialog
import album.page.MessageEvent
import cn.renvofen.kyt.R
import cn.renvofen.kyt.app.App
import cn.renvofen.kyt.ui.camera.album.CameraAlbumViewModel
import cn.renvofen.kyt.ui.widget.DragFloatActionButton
import cn.renvofen.kyt.ui.widget.PressImageView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.ui.widget.ViewPagerX
import org.greenrobot.eventbus.EventBus
import java.io.File

class CameraAlbumFragment : BaseMultiSelectFragment(), CameraAlbumViewModel.AlbumEventListener {
    private var selectAll = false
    /**
     * Position of the selected tab; onTabSelected compares it with previousTab to detect a real
     * tab change.
     */
    private var currentTab = 0
    var selectedCount = 0
    /**
     * Holds the latest transfer so onDestroy can cancel it; each onTransferFiles call replaces it.
     */
    private var downloadTask: DownloadProgressDialog? = null
    private lateinit var viewModel: CameraAlbumViewModel

    /**
     * Built on first use, which is startRecord; throws NullPointerException if the application is
     * not an App.
     */
    val appViewModel by lazy {
        (requireActivity().application as? App
            ?: throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")).getViewModelProvider().get(
            FirmwareViewModel::class.java
        )
    }

    /**
     * Created without synchronization on the first setLoading call.
     */
    val loadingView by lazy(LazyThreadSafetyMode.NONE) { LoadingDialog(requireContext()) }

    override fun onViewReady() {
        // The view model must be assigned before super.onViewReady(). createAdapterConfig() and
        // createPagerConfig() return this lateinit property and would throw if reached first.
        viewModel = CameraAlbumViewModel::class.java
            .getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, requireContext())
        // Registers this fragment so the view model's refresh, transfer, delete, finish and
        // loading events reach the overrides below.
        viewModel.setEventListener(this)
        super.onViewReady()
        setBackEnabled(true)
        // start runs on the calling thread, while init runs on the IO dispatcher in lifecycleScope
        // and is cancelled when the fragment's lifecycle ends.
        CoreService.getInstance(requireActivity()).start()
        lifecycleScope.launch(Dispatchers.IO) {
            CoreService.getInstance(requireContext()).init()
        }
        (findViewCached(R.id.viewButtonBack) as PressImageView)
            .setOnClickListener(::onBackClick)
        (findViewCached(R.id.viewSelectAll) as PressImageView)
            .setOnClickListener(::onSelectAllClick)
        (findViewCached(R.id.buttonDelete) as PressImageView)
            .setOnClickListener(::onDeleteClick)
        (findViewCached(R.id.buttonDownload) as PressImageView)
            .setOnClickListener(::onDownloadClick)

        // The floating button is made visible only when the current case is an MSCase.
        if (CaseManager2.currentCase is MSCase) {
            (findViewCached(R.id.floatView) as DragFloatActionButton).isVisible = true
        }


        val floatView = R.id.floatView
        (findViewCached(floatView) as DragFloatActionButton).setOnClickListener(::onFloatClick)

        (findViewCached(floatView) as DragFloatActionButton).setOnDFAListenerEvent(object :
            DragFloatActionButton.DFAListenerEvent {
            // Flips the button's selected state and passes the new state to setRearCamera, so a
            // selected button means the rear camera.
            override fun onEvent() {
                (findViewCached(floatView) as DragFloatActionButton).isSelected =
                    !(findViewCached(floatView) as DragFloatActionButton).isSelected
                viewModel.setRearCamera(
                    (findViewCached(floatView) as DragFloatActionButton).isSelected)
            }
        })
        setupTabLayout()
    }


    /**
     * In selection mode, back only leaves selection mode; otherwise startRecord posts to the app
     * view model and finishes the activity. super.onBackPressed runs in both cases.
     */
    override fun onBackPressed() {
        if ((findViewCached(R.id.viewSelectAll) as PressImageView).isSelected)
            setBottomBarVisible(false)
        else
        {
            startRecord()
        }
        super.onBackPressed()
    }


    /**
     * The pager config and the adapter config are the same view model instance.
     */
    override fun createPagerConfig(): FileDelegate {
        return createAdapterConfig()
    }

    override fun createPagerAdapter(): TabPagerAdapter {
        return TabPagerAdapter(
            this,
            createTabIds(),
            createAdapterConfig(),
            this
        )
    }

    override fun getTabLayout(): TabLayout {
        return findViewCached(R.id.viewTabLayout) as TabLayout
    }

    override fun createTabIds(): IntArray {
        return tabTitles
    }

    override fun getViewPager(): ViewPager {
        return findViewCached(R.id.viewPager) as ViewPagerX
    }

    override fun createAdapterConfig(): DownloadDelegate {
        return viewModel
    }

    /**
     * Shows the mode value from the base class in the item count label.
     */
    override fun onModeChanged(mode: Int) {
        super.onModeChanged(mode)
        updateItemCount(mode)
    }

    override fun onRefresh() {
        EventBus.getDefault().post(MessageEvent("0"))
        println("sujhdfgsjhfghsjdfsdj  发送 0")
    }

    /**
     * type is the tab's string resource id; for example cam_title_photo maps to TYPE_PHOTO, and
     * any id outside the three tabs maps to -1.
     */
    override fun onTransferFiles(
        path: List<DownloadInfo>,
        type: Int,
        callback: DownloadDelegate.DownloadListener
    ) {
        // Directory type codes used by MediaFileHelper
        val directoryType = when (type) {
            R.string.cam_title_movie -> MediaFileHelper.TYPE_NORM
            R.string.cam_title_photo -> MediaFileHelper.TYPE_PHOTO
            R.string.cam_title_emr -> MediaFileHelper.TYPE_EMR
            else -> -1
        }
        val context = requireContext()
        val file = MediaFileHelper.getTypeDirectory(directoryType)
        val gpsDirectory = MediaFileHelper.getGpsDirectoryUnchecked()
        val isPaused = CaseManager2.currentCase.isPaused()
        // The current case's paused state is read once, when the dialog is built.
        downloadTask = DownloadProgressDialog(context, file, gpsDirectory, isPaused)
        Log.d("123->", "directoryType=$directoryType onStartDownload=$path")
        downloadTask?.start(
            path,
            viewModel.newCompleteWrapper(callback) {
                setBottomBarVisible(false)
                // Launched in GlobalScope, so this scan is not cancelled with the fragment's
                // lifecycle.
                GlobalScope.launch {
                    withContext(Dispatchers.IO) {
                        path.forEach { f ->
                            if (MediaFileHelper.existsInType(directoryType, f.fileName)) {
                                requireActivity().sendBroadcast(
                                    Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(
                                            File(
                                                MediaFileHelper.getTypeFilePath(
                                                    directoryType,
                                                    f.fileName
                                                )
                                            )
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            })
    }

    override fun onFinished() {
        requireActivity().finish()
    }

    override fun onDeleted() {
        setBottomBarVisible(false)
    }

    override fun onShowLoading(show: Boolean) {
        setLoading(show)
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    private fun onSelectAllClick(view: View) {
        // The button's state is read before setBottomBarVisible changes it: an unselected button
        // enters selection mode, and a selected one leaves it.
        selectAll = !(findViewCached(R.id.viewSelectAll) as PressImageView).isSelected
        setBottomBarVisible(!(findViewCached(R.id.viewSelectAll) as PressImageView).isSelected)
    }

    private fun onDeleteClick(view: View) {
        showDeleteConfirm()
    }

    private fun onDownloadClick(view: View) {
        downloadSelected()
    }

    private fun onFloatClick(view: View) {
    }

    private fun startRecord() {
        // Posts the current millisecond time, truncated to Int, to recordLiveData, then finishes
        // the hosting activity.
        appViewModel.recordLiveData.postValue(System.currentTimeMillis().toInt())
        Log.d("123->", "AlbumActivity appViewModel.startRecord.postValue")
        requireActivity().finish()
    }

    private fun setupTabLayout() {
        (findViewCached(R.id.viewTabLayout) as TabLayout)
            .addOnTabSelectedListener(object :
                TabLayout.OnTabSelectedListener {
                // For example, switching from tab 0 to tab 2 during selection sets previousTab 0
                // and currentTab 2, which clears selectAll and leaves selection mode; reselecting
                // the same tab changes nothing.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    println("aksijlkdjalkdjaldjalsk  onTabSelected ${tab?.position}")
                        previousTab = currentTab
                    currentTab = tab?.position ?: 0
                    if (previousTab != currentTab && (findViewCached(R.id.viewSelectAll) as PressImageView).isSelected) {
                        selectAll = false
                        setBottomBarVisible(false)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    println("aksijlkdjalkdjaldjalsk  onTabUnselected")
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                    println("aksijlkdjalkdjaldjalsk  onTabReselected")
                }
            })
    }

    /**
     * Starts at -1 and is overwritten before every comparison in onTabSelected.
     */
    private var previousTab = -1

    private fun updateItemCount(count: Int) {
        (findViewCached(R.id.viewItemCount) as TextView).text = count.toString()
    }

    /**
     * Toggles selection in the base class, the bottom bar and the select-all state together.
     * Paging is disabled while selecting, and entering resets the count label to 0.
     */
    private fun setBottomBarVisible(show: Boolean) {
        setSelectionEnabled(show)
        (findViewCached(R.id.bottomView) as FrameLayout).isVisible = show
        (findViewCached(R.id.viewSelectAll) as PressImageView).isSelected = show
        (findViewCached(R.id.viewPager) as ViewPagerX).isUserInputEnabled = !show
        if (show) {
            updateItemCount(0)
        }
    }

    private fun setLoading(show: Boolean) {
        Log.d("123->", "showLoading $show")
        if (show) {
            loadingView.showDialog()
        } else {
            loadingView.dismissDialog()
        }
    }

    override val layoutRes: Int
        get() = R.layout.frg_camera_album

    /**
     * This order sets the tab order, and the same ids reach onTransferFiles as the type code.
     */
    private val tabTitles = intArrayOf(
        R.string.cam_title_movie,
        R.string.cam_title_emr,
        R.string.cam_title_photo
    )

    private val albumViewCache = mutableMapOf<Int, View>()

    override fun clearViewCache() {
        albumViewCache.clear()
    }

    // Looks up a view of the fragment's layout by id and caches it for later calls.
    override fun findViewCached(id: Int): View? {
        // A miss with no view, or with no such id, returns null and caches nothing, so a later
        // call looks again.
        return albumViewCache[id] ?: getView()?.findViewById<View?>(id)?.also {
            albumViewCache[id] = it
        }
    }

    /**
     * The cache is cleared after the view is destroyed so that a recreated layout never gets views
     * from the old hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any transfer still shown when the fragment is destroyed.
        downloadTask?.cancel()
    }
}
