/*
 * Shows media items in a full-screen pager that opens at selectedIndex, with toolbar actions to
 * share or delete the page being shown. Deleting goes from the confirm dialog to onDeleteConfirmed
 * and then to delegate.delete. The result comes back through onFilesDeleted into
 * handleDeleteResult, which removes the confirmed item from items and tells the pager. Confirmed
 * paths collect in deletedPaths and are passed to callback once, on detach. The status bar is set
 * to black on attach and restored on detach.
 */
package app.album2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import app.album.MediaUriHelper
import app.album.preview2.ImagePreviewAdapter
import app.fragment.BaseViewFragment
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import kotlinx.android.synthetic.main.frg_album_page_item_preview.*

/**
 * 图片预览的Fragment
 *
 */
class PreviewFragment(
    private val delegate: FileDelegate,
    private val items: List<MediaItem>,
    private val selectedIndex: Int,
    private val callback: (List<String>) -> Unit,
) : BaseViewFragment(), FileDelegate.ResultListener {

    // Colour saved in onAttach so that onDetach can restore it; it stays 0 when the context is not
    // an Activity.
    private var savedStatusBarColor = 0

    // Paths that are confirmed deleted and removed from the pager; callback receives them on
    // detach, and only if there are any.
    private val deletedPaths: MutableList<String> = ArrayList()

    override val layoutRes: Int
        get() = R.layout.frg_album_page_item_preview

    override fun onViewReady() {
        super.onViewReady()

        viewToolbarView.inflateMenu(R.menu.menu_album_page_item_preview)
        viewToolbarView.setOnMenuItemClickListener { onMenuItemClick(it) }

        viewPager2.adapter = ImagePreviewAdapter(items)
        viewPager2.setCurrentItem(selectedIndex, false)
    }

    /**
     * 删除前询问是否确定删除
     */
    private fun showDeleteDialog() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_file_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, ::onDeleteConfirmed)
            .show()
    }

    /**
     * 确定删除的回调
     *
     */
    private fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
        // Deletes whichever page is showing when OK is pressed, not necessarily the one first
        // opened. Once every page is gone there is nothing to delete.
        val path = items.getOrNull(viewPager2.currentItem)?.mediaItemPath ?: return
        delegate.delete(listOf(path), this)
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuShare -> {
                shareCurrentItem()
            }
            R.id.menuDelete -> {
                showDeleteDialog()
            }
        }
        return true
    }

    // Only the first requested path is checked, which matches the single-path call in
    // onDeleteConfirmed. The path is recorded only when removeItem found and removed a matching
    // item.
    private fun handleDeleteResult(paths: List<String>, resultMap: Map<String, Boolean>) {
        if (paths.isEmpty()) return
        val firstPath = paths.first()
        if (resultMap[firstPath] == true) {
            val index = removeItem(firstPath)
            if (index != -1) {
                deletedPaths.add(firstPath)
                viewPager2.adapter?.notifyItemRemoved(index)
            }
        }
    }

    /**
     * 分享当前显示的图片或视频
     *
     */
    private fun shareCurrentItem() {
        // Also guards against the view being gone, since viewPager2 comes from the layout and is
        // null without it.
        if (items.isEmpty() || viewPager2 == null) return
        val item = items[viewPager2.currentItem]
        val fileUri = MediaUriHelper.getFileUri(requireContext(), item.mediaItemPath)
        // The MIME type is picked from the item's video flag, so the share targets match the media
        // kind.
        val intent = ShareCompat.IntentBuilder.from(requireActivity())
            .setType(if (item.isMediaItemVideo) "video/*" else "image/*")
            .setStream(fileUri)
            .intent
        startActivity(intent)
    }

    /**
     * 从列表中移除指定MediaItemPath的媒体项，返回其位置
     *
     */
    private fun removeItem(path: String): Int {
        // If items is a read-only list, nothing is removed and -1 is returned, so both the pager
        // and deletedPaths stay unchanged.
        if (items is MutableList) {
            items.forEachIndexed { index, mediaItem ->
                if (mediaItem.mediaItemPath == path) {
                    items.removeAt(index)
                    // Returning right after removeAt stops the loop before it runs over the
                    // changed list.
                    return index
                }
            }
        }
        return -1
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = if (context is Activity) context else null
        val window = activity?.window
        if (window != null) {
            savedStatusBarColor = window.statusBarColor
            window.statusBarColor = Color.BLACK
        }
    }

    override fun onDetach() {
        super.onDetach()
        val window = (context as? Activity)?.window
        window?.let {
            it.statusBarColor = savedStatusBarColor
        }

        if (deletedPaths.isNotEmpty()) {
            callback(deletedPaths)
        }
    }

    override fun onFilesDeleted(path: List<String>, success: List<String>) {
        // Each path that succeeded is mapped to true, and a requested path missing from success
        // looks up as null. For example, a request for a with success empty leaves a in the pager.
        handleDeleteResult(path, success.map { it to true }.toMap())
    }

    override fun onAlbumLoaded(list: List<MediaItem>, pageIndex: Int) = Unit
}
