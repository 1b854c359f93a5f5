/*
 * Base fragment that connects a tabbed ViewPager to a page controller and sends delete, share and
 * selection-mode requests to that controller. When the view is ready, setupPager builds an adapter
 * from createTabIds and createPagerConfig and links the tab layout to the pager. The controller
 * arrives through setViewControl, and until then every call made through it is skipped. Deletion
 * runs from showDeleteConfirm to the dialog's OK button, then confirmDelete, then performAction.
 */
package app.picker

import album.page.PageActions
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.album2.FileDelegate
import app.album2.PageEvent
import app.album2.TabPagerAdapter
import app.album2.ViewControl
import app.fragment.BackPressFragment
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import com.google.android.material.tabs.TabLayout

abstract class BaseMediaPickerFragment : BackPressFragment() ,PageEvent{
    /**
     * Null until setViewControl runs, so each use goes through a safe call.
     */
    var pageController: ViewControl?=null
    /**
     * Holds views by id for findViewCached; onDestroyView empties it so views from a destroyed
     * hierarchy are not handed out.
     */
    private val pageViews: MutableMap<Int, View> = mutableMapOf()
    open fun onSelectionChanged(selected: Boolean) {}
    /**
     * With this default of false, confirmDelete always sends DELETE unless a subclass overrides
     * it.
     */
    open fun isSelectionMode(): Boolean = false
    override fun onItemClick(position: Int, item: MediaItem) {}

    override fun onModeChanged(mode: Int) {}

    fun setPagesEnabled(enabled: Boolean) {
        pageController?.setEnabled(enabled)
    }
    /**
     * Runs the parent's step first, then builds the pager, so the abstract getters must return
     * live views by this point.
     */
    override fun onViewReady() {
        super.onViewReady()
        setupPager()
    }
    fun confirmDelete(dialog: DialogInterface, which: Int) {
        println("jdsgfyufg ${isSelectionMode()}")
        // Picks the action from the current mode: DELETE_SCOPED in selection mode, otherwise
        // DELETE. Selection is then switched off.
        pageController?.performAction(if (isSelectionMode()) {
            PageActions.DELETE_SCOPED
        } else {
            PageActions.DELETE
        })
        onSelectionChanged(false)
    }

    fun showDeleteConfirm() {
        // The dialog is skipped only when nothing is selected. With no controller, null == 0 is
        // false, so the dialog still shows.
        if(pageController?.getSelectedCount()==0) return
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_file_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                confirmDelete(dialog,which)
            }
            .show()
    }

    fun shareSelected() {
       pageController?.performAction(PageActions.SHARE)
    }

    fun setSelectionEnabled(enable: Boolean) {
        println("========enableSelectionView:enable=$enable , ${pageController}")
        pageController?.setSelectionMode(enable)

    }
    /**
     * Open so subclasses can supply a different TabPagerAdapter, as the multi-select variant does.
     */
    open fun createPagerAdapter(): TabPagerAdapter {
        return TabPagerAdapter(this, createTabIds(), createPagerConfig(), this)
    }

    abstract fun getTabLayout():TabLayout
    abstract fun getViewPager():ViewPager

    abstract fun createPagerConfig(): FileDelegate
    abstract fun createTabIds(): IntArray
    fun setupPager() {
        val viewPager = getViewPager()
        viewPager.adapter = createPagerAdapter()
        // TabLayout builds its tabs from the pager's adapter, so the adapter must be set first.
        getTabLayout().setupWithViewPager(viewPager)
    }

    override fun setViewControl(viewControl: ViewControl) {
        this.pageController=viewControl
    }

    override fun clearViewCache() {
        pageViews.clear()

    }

    // Looks the view up under the fragment's root once and keeps it by id.
    override fun findViewCached(id: Int): View? {
        var cachedView = pageViews[id]
        if (cachedView == null) {
            // With no root view, or no view with that id, this returns null and caches nothing, so
            // a later call tries again.
            cachedView = view?.findViewById<View>(id) ?: return null
            pageViews[id] = cachedView
        }
        return cachedView
    }

    override fun onDestroyView() {
        // The cache is cleared after the parent's teardown, so the next view hierarchy starts with
        // an empty map.
        super.onDestroyView()
        clearViewCache()
    }
}
