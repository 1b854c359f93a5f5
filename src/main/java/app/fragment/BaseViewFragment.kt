/*
 * Fragment base that inflates layoutRes and remembers findViewById results by id in viewCache.
 * onViewCreated forwards to the onViewReady hook. onDestroyView empties the cache, so views from a
 * destroyed hierarchy are never handed out after the view is recreated.
 */
package app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.annotation.LayoutRes

/**
 * 基础布局界面Fragment
 * 提供View缓存池，界面布局文件关联
 **/
abstract class BaseViewFragment: Fragment() {

    /**
     * Keyed by view id and holds only successful lookups, so an id that is not found is searched
     * for again on every call.
     */
    protected val viewCache = mutableMapOf<Int, View>()

    /**
     * 获取布局资源
     * :return @LayoutRes
     * */
    @get:LayoutRes
    abstract val layoutRes: Int

    /**
     * Inflate布局
     * :param inflater
     * :param container
     * :param savedInstanceState
     * :return View
     * */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(layoutRes, container, false)
    }

    /**
    * View有效的时候回调，因为View与Fragment的生命周期可能不是同步的
    * View销毁了，Fragment可能还存在
    * */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewReady()
    }

    open fun onViewReady() {}

    /**
     * 缓存中取得View
     * @param id View id
     * @return View
     */
    open fun findViewCached(id: Int): View? {
        // Returns null without searching when there is no view. For example, two calls with the
        // same id search the hierarchy only once.
        return viewCache[id] ?: view?.findViewById<View?>(id)?.also { viewCache[id] = it }
    }

    /**
     * 清除View缓存
     */
    open fun clearViewCache() {
        viewCache.clear()
    }

    /**
     *重写，目的是当View销毁时回收View资源
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
