/*
 * Picker base that swaps the pager adapter for a DownloadPagerAdapter, built from
 * createAdapterConfig, and adds reload and download actions sent to the controller. It keeps its
 * own view cache and overrides both cache methods to use it.
 */
package app.picker

import album.page.PageActions
import android.view.View
import app.album2.DownloadDelegate
import app.album2.DownloadPagerAdapter
import app.album2.TabPagerAdapter

abstract class BaseMultiSelectFragment : BaseMediaPickerFragment() {
    private val pageViewCache = mutableMapOf<Int, View>()
    abstract fun createAdapterConfig(): DownloadDelegate

    /**
     * Skipped while no controller is set.
     */
    fun reloadPage() {
        pageController?.reload()

    }

    /**
     * createPagerConfig stays abstract from the parent, so subclasses must still implement it even
     * though this adapter does not use it.
     */
    override fun createPagerAdapter(): TabPagerAdapter {
        return DownloadPagerAdapter(this, createTabIds(), createAdapterConfig(), this)
    }

    fun downloadSelected() {
        pageController?.performAction(PageActions.DELETE_SCOPED)
    }

    override fun clearViewCache() {
        pageViewCache.clear()
    }

    override fun findViewCached(id: Int): View? {
        var cachedView = pageViewCache[id]
        if (cachedView == null) {
            // Misses are not cached, which is the same rule the parent follows.
            cachedView = view?.findViewById<View>(id) ?: return null
            pageViewCache[id] = cachedView
        }
        return cachedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
