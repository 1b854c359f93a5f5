/*
 * Shows the about screen. It fills the version label with a fixed string, and a tap on the
 * clear-cache entry shows a success toast and then clears the cache through CacheUtils.
 */
package app.pages

import android.view.View
import android.widget.TextView
import app.fragment.BaseViewFragment
import app.core.ImageLoader
import app.device.CacheUtils
import cn.renvofen.kyt.R

class AboutFragment : BaseViewFragment() {
    override val layoutRes: Int
        get() = R.layout.frg_about

    override fun onViewReady() {
        super.onViewReady()
        requireView().findViewById<TextView>(R.id.viewVersion).text = "1.0.22.20241203"
        requireView().findViewById<TextView>(R.id.viewActionClearCache).setOnClickListener { onCleanCacheClick(it) }
    }

    /**
     * Only the tapped view's context is used, for both the toast and CacheUtils.clear.
     */
    private fun onCleanCacheClick(view: View) {
        ImageLoader.showToast(view.context, R.string.success_clean_cache)
        CacheUtils.clear(view.context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
