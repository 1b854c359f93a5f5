/*
 * Fragment base that routes the activity's back presses to an overridable onBackPressed hook. The
 * routing goes through a callback that starts disabled, so subclasses must call
 * setBackEnabled(true) before any press reaches them. The callback is registered in onAttach, and
 * view lookups are cached and cleared the same way as in BaseViewFragment.
 */
package app.fragment

import android.content.Context
import android.view.View
import androidx.activity.OnBackPressedCallback

/**
 * 处理后退事件Fragment
 **/
abstract class BackPressFragment: BaseViewFragment() {

    /**
     * Starts disabled, so the system keeps handling back until setBackEnabled(true) is called.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            onBackPressed()
        }
    }

    /**
     * Set the backCallback enabled or not
     * :param enabled
     */
    fun setBackEnabled(enabled: Boolean) {
        backCallback.isEnabled = enabled
    }

    /**
     * Fragment onBackPressed时执行
     * Fragment应当重写此方法去处理后退事件
     */
    open fun onBackPressed() {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering with this fragment as lifecycle owner means the dispatcher only delivers
        // presses while the fragment is started and drops the callback when it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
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
    }

}
