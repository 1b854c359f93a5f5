/*
 * Hosts one video page of the preview pager and ties the player's lifetime to the fragment's.
 * pendingLoad marks that the source still has to be set. It is raised when the view is ready and
 * whenever the player is released, and cleared once onResume or showVideo hands path to the
 * player, so a page that is left and revisited reloads its video. Download and delete release the
 * player before passing the action to the shared presenter. The fragment attaches itself to that
 * presenter on every resume.
 */
package app.album.preview2

import android.content.res.Configuration
import android.util.Log
import androidx.constraintlayout.widget.ConstraintLayout
import cn.renvofen.caeuicore.R
import kotlinx.android.synthetic.main.view_album_page_video_preview.*

class VideoPreviewFragment(val path: String, private val presenter: BasePreviewFragment.PreviewPresenter) : BasePreviewFragment(), BasePreviewFragment.PreviewView {

    var pendingLoad = false
    var userVisible = false

    override val layoutRes: Int
        get() = R.layout.view_album_page_video_preview

    override fun onViewReady() {
        super.onViewReady()
        Log.d("123->", "MediaVideoFragment path=$path")
        Log.d("123->", "MediaVideoFragment setDataSource=$path")
        pendingLoad = true
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
    }

    override fun onResume() {
        super.onResume()
        presenter.attachView(this)
        // Loading here rather than in onViewReady means a page sets its video source only when it
        // resumes.
        if (viewPlayer != null && pendingLoad) {
            viewPlayer!!.setDataSource(path)
            pendingLoad = false
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("123->", "MediaVideoFragment onPause")
        // Set before releasing, so the next onResume reloads the source even if releasing throws.
        pendingLoad = true
        try {
            viewPlayer!!.pausePlayback()
            viewPlayer!!.releasePlayer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        Log.d("123->", "MediaVideoFragment onDestroyView")
        pendingLoad = true
        try {
            viewPlayer!!.releasePlayer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroyView()
    }

    override fun onDownloadClick() {
        Log.d("123->", "MediaVideoFragment onDownloadCallBack")
        try {
            viewPlayer!!.pausePlayback()
            viewPlayer!!.releasePlayer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        pendingLoad = true
        presenter.download()
    }

    override fun onDeleteClick() {
        Log.d("123->", "MediaVideoFragment onDeleteCallBack")
        try {
            viewPlayer!!.pausePlayback()
            viewPlayer!!.releasePlayer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        pendingLoad = true
        presenter.deleteCurrent()
    }

    fun updateLayoutForOrientation(isLandscape: Boolean) {
        val params = viewPlayer!!.layoutParams as ConstraintLayout.LayoutParams

        if (isLandscape) {
            // 横屏：高度占满，不限比例
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            // An empty ratio clears the constraint so that the MATCH_PARENT height takes effect.
            params.dimensionRatio = ""
        } else {
            // 竖屏：高度按 16:9 比例计算
            params.height = 0
            params.dimensionRatio = "H,16:9"
        }

        viewPlayer!!.layoutParams = params
    }

    override fun showVideo() {
        if (viewPlayer != null && pendingLoad ){
            viewPlayer!!.setDataSource(path)
            pendingLoad=false
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        updateLayoutForOrientation(isLandscape)
    }
}
