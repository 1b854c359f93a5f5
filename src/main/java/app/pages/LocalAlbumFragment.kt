/*
 * Shows the phone's local album as three tabs on top of BaseMediaPickerFragment, with
 * LocalAlbumViewModel serving as the FileDelegate for every page. The overrides supply the base
 * with the tab ids, pager, tab layout, adapter and delegate. setSelectionMode is the single switch
 * for selection mode. The select-all icon's isSelected state records whether the mode is on, and
 * back, tab changes and the base's selection callbacks all go through that switch.
 */
package app.pages

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager
import app.album2.FileDelegate
import app.album2.TabPagerAdapter
import app.picker.BaseMediaPickerFragment
import cn.renvofen.kyt.R
import cn.renvofen.kyt.ui.home.viewmodel.LocalAlbumViewModel
import cn.renvofen.kyt.ui.widget.PressImageView
import com.google.android.material.tabs.TabLayout
import m.mifan.ui.widget.ViewPagerX

class LocalAlbumFragment : BaseMediaPickerFragment(){
    override val layoutRes: Int get() = R.layout.frg_local_album

    /**
     * Built in onViewReady and then handed out by createPagerConfig.
     */
    private lateinit var viewModel: LocalAlbumViewModel

    override fun onViewReady() {
        // Must come before super.onViewReady(). createPagerConfig returns the lateinit
        // viewModel, and reading it before this assignment throws
        // UninitializedPropertyAccessException.
        viewModel = LocalAlbumViewModel::class.java
            .getConstructor(LifecycleOwner::class.java, Context::class.java)
            .newInstance(this, requireContext())
        super.onViewReady()
        requireView().findViewById<PressImageView>(R.id.viewSelectAll).setOnClickListener { onSelectAllClick(it) }
        requireView().findViewById<PressImageView>(R.id.viewButtonBack).setOnClickListener { onBackClick(it) }
        requireView().findViewById<PressImageView>(R.id.buttonDelete).setOnClickListener { onDeleteClick(it) }
        requireView().findViewById<TabLayout>(R.id.viewTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A tab equal to currentTab is ignored, so re-selecting the same tab keeps
                // selection mode. A null tab falls through and resets currentTab to 0.
                if(null != tab && currentTab == tab.position) return
                currentTab = tab?.position ?: 0
                // Moving to another tab while selection mode is on turns the mode off.
                if(requireView().findViewById<PressImageView>(R.id.viewSelectAll).isSelected){
                    setSelectionMode(false)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

        })
    }

    /**选择全部*/
    private fun onSelectAllClick(view: View) {
        // The icon's isSelected state is the mode flag, so each tap flips it.
        setSelectionMode(!requireView().findViewById<PressImageView>(R.id.viewSelectAll).isSelected)
    }

    private fun onBackClick(view: View) {
        // Back first leaves selection mode, and it finishes the host activity only when the mode
        // is already off.
        if (requireView().findViewById<PressImageView>(R.id.viewSelectAll).isSelected) {
            setSelectionMode(false)
        } else {
            requireActivity().finish()
        }
    }

    private fun onDeleteClick(view: View) {
        showDeleteConfirm()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the base's handling and turns selection mode off if it is still on.
        if(requireView().findViewById<PressImageView>(R.id.viewSelectAll).isSelected) setSelectionMode(false)
    }

    override fun createPagerConfig(): FileDelegate {
        return viewModel
    }

    override fun createPagerAdapter(): TabPagerAdapter {
        // This fragment serves as the PageEvent for every page. The tab ids also become each
        // page's pageId.
        return AlbumPagerAdapter(this, createTabIds(), createPagerConfig(), this)
    }

    override fun getTabLayout(): TabLayout {
        return requireView().findViewById(R.id.viewTabLayout)
    }

    override fun createTabIds(): IntArray {
        // This order sets the tab order. The first two ids are the pages that AlbumPreviewFragment
        // reloads when insertNewVideo is set.
        return intArrayOf(R.string.cam_title_movie, R.string.cam_title_emr, R.string.cam_title_photo)
    }

    override fun getViewPager(): ViewPager {
        return requireView().findViewById(R.id.viewPager)
    }

    override fun onModeChanged(mode: Int) {
        super.onModeChanged(mode)
        onPageChanged(mode)
    }

    override fun isSelectionMode(): Boolean {
        return true
    }

    override fun onSelectionChanged(selected: Boolean) {
        super.onSelectionChanged(selected)
        // Mirrors the base's selection callback into this fragment's own mode.
        setSelectionMode(selected)
    }

    /**
     * All mode state changes together: the base's selection and back handling, the bottom bar's
     * visibility, the select-all icon, and pager swiping. Swiping is off while selecting, so the
     * page cannot change mid-selection.
     */
    private fun setSelectionMode(selected: Boolean){
        setSelectionEnabled(selected)
        setBackEnabled(selected)
        requireView().findViewById<FrameLayout>(R.id.bottomView).visibility = if (selected) View.VISIBLE else View.GONE
        requireView().findViewById<PressImageView>(R.id.viewSelectAll).isSelected = selected
        requireView().findViewById<ViewPagerX>(R.id.viewPager).isUserInputEnabled = !selected
        if (selected) onPageChanged(0)
    }

    /**
     * Index of the last handled tab. It starts at 0, which matches the first tab, cam_title_movie.
     */
    private var currentTab: Int = 0

    private fun onPageChanged(position: Int) {
    }
}
