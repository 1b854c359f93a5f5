/*
 * Full-screen dialog that pages through a list of media items and lets the user share or delete
 * the item shown, closing itself once none remain. The toolbar menu comes from getMenuResId, and
 * menu ids other than share and delete go to onOtherMenuItem; both are open for subclasses.
 * Deletes go through the FileDelegate with this fragment as listener. Its onFilesDeleted trims the
 * list and the pager, then passes the result on to the outer callback.
 */
package app.album.preview2

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.album.MediaUriHelper
import app.album2.FileDelegate
import androidx.core.app.ShareCompat
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import kotlinx.android.synthetic.main.frg_album_page_item_preview.*

open class ItemPreviewFragment(
  private val delegate: FileDelegate,
  private val items: List<MediaItem>,
  private val selectedIndex: Int,
  private val callback: FileDelegate.ResultListener
) : DialogFragment(), FileDelegate.ResultListener {

  // Paths whose pages were removed after a confirmed delete; entries are only ever appended.
  private val removedPaths = mutableListOf<String>()

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return Dialog(requireContext(), R.style.AppTheme2)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.frg_album_page_item_preview, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    viewToolbarView.inflateMenu(getMenuResId())
    viewToolbarView.setOnMenuItemClickListener { onMenuItemClick(it) }

    viewPager2.adapter = ImagePreviewAdapter(items)
    // Passing false jumps straight to the tapped item without a scroll animation; selectedIndex
    // must be a valid position in items.
    viewPager2.setCurrentItem(selectedIndex, false)
    bt_back.setOnClickListener { onBackClick(it) }
  }

  private fun shareCurrent() {
    // The synthetic viewPager2 is null when the view is not available, so sharing is skipped then.
    if (items.isEmpty() || viewPager2 == null) return

    val item = items[viewPager2.currentItem]

    // MediaUriHelper turns the file path into the Uri put in the share intent; the MIME type only
    // separates video from image.
    val uri = MediaUriHelper.getFileUri(requireContext(), item.mediaItemPath)
    val type = if (item.isMediaItemVideo) "video/*" else "image/*"

    val intent = ShareCompat.IntentBuilder.from(requireActivity())
      .setType(type)
      .setStream(uri)
      .intent
    startActivity(intent)
  }

  private fun onMenuItemClick(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.menuShare -> shareCurrent()
      R.id.menuDelete -> {
        confirmDelete()
      }

      else -> onOtherMenuItem(item)
    }
    // Every click is reported as handled, including ids passed on to onOtherMenuItem.
    return true
  }

  open fun getMenuResId(): Int {
    return R.menu.menu_album_page_item_local
  }

  open fun onOtherMenuItem(menuItem: MenuItem) {

  }

  private fun onBackClick(view: View) {
    dismiss()
  }

  // The local list is trimmed first, then the same path and success lists are reported to the
  // outer callback.
  override fun onFilesDeleted(path: List<String>, success: List<String>) {
    removeDeletedPath(path, success)
    callback.onFilesDeleted(path, success)
  }

  private fun removeDeletedPath(deleteFiles: List<String>, deleted: List<String>) {
    // Acts only on the first requested path, and only once it is deleted.
    if (deleteFiles.isNotEmpty() && deleteFiles.first() in deleted) {
      val path = deleteFiles.first()
      val index = removeItemByPath(path)
      if (index != -1) {
        removedPaths.add(path)
        // removeItemByPath has already taken the item out of items before the adapter is notified.
        viewPager2.adapter?.notifyItemRemoved(index)
      }

      // Checked even when nothing was removed, so an already empty list also closes the dialog.
      if (items.isEmpty()) {
        dismiss()
      }
    }
  }

  // Returns the removed index, or -1 when items is not a MutableList or no item has that path.
  // Only the first match is removed, and returning right after removeAt stops the loop from going
  // on over the shortened list.
  private fun removeItemByPath(path: String): Int {
    if (items is MutableList) {
      items.forEachIndexed { index, item ->
        if (item.mediaItemPath == path) {
          items.removeAt(index)
          return index
        }

      }
    }
    return -1
  }

  private fun confirmDelete() {
    AlertDialog
      .Builder(requireContext())
      .setMessage(R.string.case_ui_core_delete_file_tips)
      .setNegativeButton(android.R.string.cancel, null)
      .setPositiveButton(android.R.string.ok, this::onDeleteConfirmed)
      .show()
  }

  private fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
    // Reads the page showing when OK is pressed, not the one showing when the dialog opened.
    val path = items[viewPager2.currentItem].mediaItemPath
    delegate.delete(listOf(path), this)
  }

  override fun onAlbumLoaded(list: List<MediaItem>, pageIndex: Int) {

  }
}
