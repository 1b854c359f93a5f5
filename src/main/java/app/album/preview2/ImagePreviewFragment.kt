/*
 * A single preview page that loads its path into the cover view and forwards download and delete
 * clicks to its presenter.
 */
package app.album.preview2

import app.core.load
import cn.renvofen.caeuicore.R
import kotlinx.android.synthetic.main.view_album_page_image_preview.*

class ImagePreviewFragment(val path: String, private val presenter: BasePreviewFragment.PreviewPresenter) :
   BasePreviewFragment(), BasePreviewFragment.PreviewView{


   override fun onDownloadClick() {
     presenter.download()
   }

  override val layoutRes: Int
    get() = R.layout.view_album_page_image_preview

  override fun onViewReady() {
    super.onViewReady()
    viewCoverView.load(path)
  }

  override fun showVideo() {
    viewPlayer?.setDataSource(path)
  }

  override fun onResume() {
    super.onResume()
    // Attaching again on every resume makes the page resumed most recently the presenter's
    // callback.
    presenter.attachView(this)
  }

  override fun onDeleteClick() {
    presenter.deleteCurrent()
  }
}
