/*
 * Declares the contract between a preview page view and the presenter that downloads and deletes
 * for it.
 */
package app.album.preview2

import app.fragment.BaseViewFragment

abstract class BasePreviewFragment : BaseViewFragment() {

  interface PreviewPresenter {
    fun download()
    fun deleteCurrent()
    fun attachView(callBack: PreviewView)
  }

  interface PreviewView {
    fun onDownloadClick()
    fun showVideo()
    fun onDeleteClick()
  }
}
