package app.fragment

import android.os.Bundle
import android.view.View

/**
 * 支持懒加载的Fragment基类
 **/
abstract class LazyLoadFragment: BaseViewFragment() {

    /**
     * Loading happens once per view: loadIfReady clears this flag before it calls onViewReady.
     */
    private var loadPending = true
    private var userVisible = false
    private var viewVisible = false

    open fun setLoadPending(pending: Boolean) { loadPending = pending }
    fun setUserVisible(visible: Boolean) { userVisible = visible }
    open fun setViewVisible(visible: Boolean) { viewVisible = visible }

    open fun isLoadPending() = loadPending
    fun isUserVisible() = userVisible
    open fun isViewVisible() = viewVisible

    /**
     * View已创建、仍待加载且可见时，只执行一次onViewReady
     */
    fun loadIfReady() {
        if (view != null && isLoadPending() && isViewVisible()) {
            setLoadPending(false)
            onViewReady()
        }
    }

    /**
     * Overrides without calling super, so onViewReady runs only through loadIfReady, never
     * straight after view creation.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadIfReady()
    }

    override fun onResume() {
        super.onResume()
        // Becoming visible on resume may trigger a load that is still pending; a pager page whose
        // visibility hint is false stays unloaded until the hint turns true.
        setViewVisible(userVisibleHint)
        loadIfReady()
    }

    override fun onPause() {
        super.onPause()
        setViewVisible(false)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The visibility hint sets both flags. Becoming visible while the view exists triggers the
        // pending load.
        setViewVisible(isVisibleToUser)
        setUserVisible(isVisibleToUser)
        println("=============setUserVisibleHint:"+isVisibleToUser)
        loadIfReady()
    }

    /**
     * 缓存中取得View
     * :param id View id
     * :return View
     */
    override fun findViewCached(id: Int): View? {
        return viewCache[id] ?: view?.findViewById<View?>(id)?.also { viewCache[id] = it }
    }

    /**
     * 清除View缓存
     */
    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     *重写，目的是当View销毁时回收View资源
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
        // A new view needs its own load, so a page brought back by the pager is not left blank.
        setLoadPending(true)
    }

}
