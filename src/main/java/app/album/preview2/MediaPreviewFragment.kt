/*
 * Full-screen dialog that pages through media items with a MediaPagerAdapter built on the child
 * fragment manager, and acts as the PreviewPresenter its pages attach to. Two overlapping toolbars
 * exist, and refreshToolbars shows exactly one: the local menu when the current item is already
 * downloaded, the preview menu otherwise. Download and delete requests pass through the attached
 * page view, which calls back into download and deleteCurrent here. Results arrive through the
 * DownloadListener methods, which forward them to the outer callback and then rebind the pager or
 * remove the deleted page.
 */
package app.album.preview2

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import app.album.MediaUriHelper
import app.album2.DownloadDelegate
import app.album2.DownloadInfo
import androidx.core.app.ShareCompat
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import kotlinx.android.synthetic.main.frg_album_page_media_preview.*

class MediaPreviewFragment(
  private val delegate: DownloadDelegate,
  private val items: List<MediaItem>,
  private var currentIndex: Int,
  private val pageId: Int,
  private val callback: DownloadDelegate.DownloadListener
) : DialogFragment(), DownloadDelegate.DownloadListener, BasePreviewFragment.PreviewPresenter {

   // Set in onViewCreated; share, download, deleteCurrent and the toolbar refresh all read it, so
   // none of them may run before the view exists.
   private lateinit var pageAdapter: MediaPagerAdapter
   // The page that last called attachView; while it is null, download and delete requests from the
   // menus do nothing.
   private var viewCallback: BasePreviewFragment.PreviewView? = null
   private val pendingPaths = mutableListOf<String>()

   override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
      return Dialog(requireContext(), R.style.AppTheme2)
   }

   override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View? {
      return inflater.inflate(R.layout.frg_album_page_media_preview, container, false)
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)

      dialog?.let {
         it.window?.setBackgroundDrawableResource(R.color.colorBlack)
      }

      // Each toolbar gets its own menu once; afterwards only their visibility changes.
      viewToolbarViewLocal.inflateMenu(R.menu.menu_album_page_item_local)
      viewToolbarView.inflateMenu(R.menu.menu_album_page_item_preview)

      viewToolbarView.setOnMenuItemClickListener { onPreviewMenuItemClick(it) }
      viewToolbarViewLocal.setOnMenuItemClickListener { onLocalMenuItemClick(it) }

      pageAdapter = MediaPagerAdapter(childFragmentManager, delegate, items, pageId, this)
      viewPager2.adapter = pageAdapter
      viewPager2.setCurrentItem(currentIndex, false)
      // Reads the adapter's item at currentIndex, so currentIndex must be a valid index into a
      // non-empty items list.
      refreshToolbars()

      bt_back.setOnClickListener { onBackClick(it) }
      bt_back_local.setOnClickListener { onLocalBackClick(it) }

      viewPager2.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
         override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

         }

         override fun onPageScrollStateChanged(position: Int) {

         }

         // Keeping currentIndex equal to the pager position lets getMenuResId pick the toolbar for
         // the newly shown item.
         override fun onPageSelected(position: Int) {
            currentIndex = position
            refreshToolbars()
         }
      })

   }

   // A finished download changes the item's downloaded state, so the pages are rebound and the
   // toolbar can switch, for example from the preview menu to the local one.
   override fun onDownloadFinished(path: List<String>, success: List<String>) {
      callback.onDownloadFinished(path, success)

      val adapter = viewPager2.adapter
      adapter?.notifyDataSetChanged()
      refreshToolbars()
   }

   fun share() {
      if (items.isEmpty() || viewPager2 == null) return

      val item = pageAdapter.getItemAt(viewPager2.currentItem)
      // A downloaded item is shared from its local copy; the camera's URL is not in the media store.
      val path = if (delegate.isDownloaded(item.mediaItemFileName, pageId)) delegate.getLocalPath(item.mediaItemFileName, pageId) else item.mediaItemPath
      val uri = MediaUriHelper.getFileUri(requireContext(), path)
      val type = if (item.isMediaItemVideo) "video/*" else "image/*"

      val intent = ShareCompat.IntentBuilder.from(requireActivity())
         .setType(type)
         .setStream(uri)
         .intent
      startActivity(intent)
   }

   // Only the deleted list is read: its first path is removed from the adapter, and the dialog
   // closes when the adapter's count reaches 0. If nothing was deleted, a failure toast is shown
   // and the attached page is asked to showVideo again.
   fun removeDeletedPages(deleteFiles: List<String>, deleted: List<String>) {
      if (deleted.isNotEmpty()) {
         val target = deleted.first()
         pageAdapter.removeItemByPath(target)
         if (pageAdapter.count == 0) {
            dismiss()
         }
      } else {
         Toast.makeText(
            requireContext(),
            R.string.case_ui_core_operation_failed,
            Toast.LENGTH_SHORT
         ).show()
         viewCallback?.showVideo()
      }
   }

   // Returns the removed index, or -1 when items is not a MutableList or holds no such path; only
   // the first match is removed.
   fun removeItemByPath(path: String): Int {
      if (items is MutableList) {
         items.forEachIndexed { i, item ->
            if (item.mediaItemPath == path) {
               items.removeAt(i)
               return i
            }
         }
      }
      return -1
   }

   private fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
      // Confirming does not delete directly; the attached page's onDeleteClick calls back into
      // deleteCurrent.
      viewCallback?.onDeleteClick()
   }

   private fun onPreviewMenuItemClick(item: MenuItem): Boolean {
      // Ids other than share and delete fall through to onDownloadMenuItem, which ignores every id
      // except menuDownload.
      when (item.itemId) {
         R.id.menuShare -> share()
         R.id.menuDelete -> confirmDelete()
         else -> onDownloadMenuItem(item)
      }
      return true
   }

   // Routes exactly like the preview toolbar; the two differ only in which one is visible.
   private fun onLocalMenuItemClick(item: MenuItem): Boolean {
      when (item.itemId) {
         R.id.menuShare -> share()
         R.id.menuDelete -> confirmDelete()
         else -> onDownloadMenuItem(item)
      }
      return true
   }

   fun getMenuResId(): Int {
      // Relies on currentIndex, which onPageSelected keeps in step with the pager.
      val item = pageAdapter.getItemAt(currentIndex)
      return if (delegate.isDownloaded(item.mediaItemFileName, pageId)) {
         R.menu.menu_album_page_item_local
      } else {
         R.menu.menu_album_page_item_preview
      }
   }

   fun refreshToolbars() {
      val res = getMenuResId()
      // Exactly one toolbar is visible at a time, chosen by the current item's downloaded state.
      if (res == R.menu.menu_album_page_item_local) {
         viewToolbarView.visibility = View.GONE
         viewToolbarViewLocal.visibility = View.VISIBLE
      } else {
         viewToolbarView.visibility = View.VISIBLE
         viewToolbarViewLocal.visibility = View.GONE
      }
   }

   private fun onBackClick(view: View) {
      dismiss()
   }

   private fun onLocalBackClick(view: View) {
      dismiss()
   }

   // The outer callback hears the result first; removing the pages afterwards may dismiss this
   // dialog.
   override fun onFilesDeleted(path: List<String>, success: List<String>) {
      callback.onFilesDeleted(path, success)
      removeDeletedPages(path, success)
   }

   override fun download() {
      val item = pageAdapter.getItemAt(viewPager2.currentItem)
      val path = item.mediaItemPath
      val fileName = item.mediaItemFileName
      val fileTime = item.mediaItemTime

      // An item that is already downloaded is skipped here with no feedback; onDownloadMenuItem
      // shows the toast for that case before reaching this point.
      if (!delegate.isDownloaded(fileName, pageId)) {
         if (item.isMediaItemVideo) {
            // cover image is saved under the video's name with a png extension
            val coverName = fileName.substringBeforeLast(".") + ".png"
            // For a video named clip.mp4, the file keeps its time and the cover is fetched
            // alongside as clip.png; a name with no dot such as clip also gives clip.png. Images
            // are sent alone, with no time.
            delegate.download(
               listOf(DownloadInfo(path, fileName, fileTime)),
               listOf(DownloadInfo(item.mediaItemCoverPath, coverName)),
               pageId,
               this
            )
         } else {
            delegate.download(
               listOf(DownloadInfo(path, fileName)),
               emptyList(),
               pageId,
               this
            )
         }
      }
   }

   fun onDownloadMenuItem(menuItem: MenuItem) {
      if (menuItem.itemId == R.id.menuDownload) {
         val item = pageAdapter.getItemAt(viewPager2.currentItem)
         val path = item.mediaItemPath
         val fileName = item.mediaItemFileName

         // A downloaded item only gets the completion toast; otherwise the request goes to the
         // attached page, whose onDownloadClick calls download.
         if (delegate.isDownloaded(fileName, pageId)) {
            Toast.makeText(
               requireContext(),
               R.string.case_ui_core_downloader_complete_title,
               Toast.LENGTH_SHORT
            ).show()
         } else {
            viewCallback?.onDownloadClick()
         }
      }
   }

   override fun deleteCurrent() {
      // Deletes the page shown now; FileDelegate reports back through onFilesDeleted.
      val path = pageAdapter.getItemAt(viewPager2.currentItem).mediaItemPath
      delegate.delete(listOf(path), this)
   }

   override fun attachView(callBack: BasePreviewFragment.PreviewView) {
      // The last caller wins, so requests go to whichever page resumed most recently.
      viewCallback = callBack
   }

   fun confirmDelete() {
      AlertDialog
         .Builder(requireContext())
         .setMessage(R.string.case_ui_core_delete_file_tips)
         .setNegativeButton(android.R.string.cancel, null)
         .setPositiveButton(android.R.string.ok, this::onDeleteConfirmed)
         .show()
   }

   override fun onAlbumLoaded(list: List<MediaItem>, pageIndex: Int) {

   }
}
