/*
 * Full-screen dialog fragment that pages through media items with ViewPager2, starting at
 * initialIndex, and offers delete and share from whichever of two toolbars is visible.
 * getMenuResId picks the visible toolbar. Subclasses override it and onMenuItemSelected to add
 * actions. A delete goes through the FileDelegate with this fragment as the ResultListener. The
 * result then comes back to onFilesDeleted, which removes the item from the list the pager adapter
 * shares and notifies the adapter, and only after that forwards the result to the outer listener.
 */
package app.album.preview

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import app.album.MediaUriHelper
import app.album2.FileDelegate
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.kyt.R
import androidx.core.app.ShareCompat

open class MediaPreviewFragment(
    private val deleter: FileDelegate,
    protected val mediaItems: List<MediaItem>,
    private val initialIndex: Int,
    private val listener: FileDelegate.ResultListener,
) : DialogFragment(), FileDelegate.ResultListener {
    /**
     * Records each path whose item was actually removed from the pager after a successful delete.
     */
    private val deletedPaths = mutableListOf<String>()
    /**
     * A plain Dialog with AppTheme2 replaces the default dialog, so the fragment's view fills the
     * screen with that theme.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.AppTheme2)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frg_album_page_item_preview_wrapper, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both toolbars always get their menus, and visibility alone decides which one the user
        // sees. getMenuResId is only compared against the local menu id, never inflated directly.
        requireView().findViewById<Toolbar>(R.id.viewToolbarViewLocal)
            .inflateMenu(R.menu.menu_album_page_item_local)
        requireView().findViewById<Toolbar>(R.id.viewToolbarView)
            .inflateMenu(R.menu.menu_album_page_item_preview)
        if (getMenuResId() == R.menu.menu_album_page_item_local) {
            requireView().findViewById<Toolbar>(R.id.viewToolbarView)
                .setVisibility(View.GONE)
            requireView().findViewById<Toolbar>(R.id.viewToolbarViewLocal)
                .setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<Toolbar>(R.id.viewToolbarView)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<Toolbar>(R.id.viewToolbarViewLocal)
                .setVisibility(View.GONE)
        }
        // 设置Toolbar菜单点击事件
        requireView().findViewById<Toolbar>(R.id.viewToolbarView)
            .setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    // Delete and share are handled here on both toolbars, so an override of
                    // onMenuItemSelected never receives these two ids.
                    R.id.menuDelete -> showDeleteConfirm()
                    R.id.menuShare -> shareCurrentItem()
                    else -> onMenuItemSelected(item)
                }
                // Returning true marks every click as consumed, including ids passed on to
                // onMenuItemSelected.
                true
            }
        // Same routing as the first toolbar, so the action works whichever toolbar getMenuResId
        // made visible.
        requireView().findViewById<Toolbar>(R.id.viewToolbarViewLocal)
            .setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.menuDelete -> showDeleteConfirm()
                    R.id.menuShare -> shareCurrentItem()
                    else -> onMenuItemSelected(item)
                }
                true
            }

        // 初始化ViewPager2
        requireView().findViewById<ViewPager2>(R.id.viewPager2).apply {
            // 设置适配器
            adapter = MediaPagerAdapter(mediaItems)
            // 设置初始页面
            setCurrentItem(initialIndex, false)
        }

        // Both back buttons only dismiss; no result is sent to the listener.
        requireView().findViewById<ImageView>(R.id.bt_back)
            .setOnClickListener {
                onBackClick(it)
            }
        requireView().findViewById<ImageView>(R.id.bt_back_local)
            .setOnClickListener {
                onLocalBackClick(it)
            }

    }

    private fun onBackClick(view: View) {
        dismiss()
    }

    private fun onLocalBackClick(view: View) {
        dismiss()
    }

    /**
     * Cancel passes a null listener, so it just closes the alert without a delete.
     */
    private fun showDeleteConfirm() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_file_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                confirmDelete(dialog, which)
            }
            .show()
    }

    /**
     * The item under the current page at confirm time is deleted, as a single-element list; with
     * no items left nothing is.
     */
    private fun confirmDelete(dialog: DialogInterface, which: Int) {
        val currentItem =
            mediaItems.getOrNull(requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem) ?: return
        // The fragment passes itself as the callback, so the outcome arrives in onFilesDeleted
        // before the outer listener hears of it.
        deleter.delete(
            listOf(currentItem.getMediaItemPath()), this@MediaPreviewFragment
        )
    }

    /**
     * The list and pager are updated first, so by the time the outer listener runs, the page is
     * already gone.
     */
    override fun onFilesDeleted(path: List<String>, success: List<String>) {
        removeDeletedItem(path, success)
        listener.onFilesDeleted(path, success)
    }

    /**
     * 清理列表并刷新ViewPager2
     */
    private fun removeDeletedItem(path: List<String>, success: List<String>) {
        // Only the first path is used. The item is removed when the delete succeeded and its path
        // is still in mediaItems.
        path.firstOrNull()?.takeIf { it in success }?.let {
            // Example: path ["/a.jpg","/b.jpg"] with success ["/a.jpg"], and "/a.jpg" at index 2.
            // Index 2 is removed and the adapter is told about position 2. If success held only
            // "/b.jpg", nothing would change.
            val targetIndex = removeItemByPath(path.first())
            // -1 means no item matched or the list is not mutable; in that case neither
            // deletedPaths nor the adapter changes.
            if (targetIndex != -1) {
                deletedPaths.add(it)
                // Needed because the adapter reads the same list object; without it the pager
                // would keep showing a stale page count.
                requireView().findViewById<ViewPager2>(R.id.viewPager2)
                    .adapter?.notifyItemRemoved(targetIndex)
            }

        }
    }

    /**
     * The default makes the base fragment show the local toolbar; subclasses can return another
     * menu id to show the preview toolbar instead.
     */
    protected open fun getMenuResId(): Int {
        return R.menu.menu_album_page_item_local
    }

    /**
     * Hook for menu ids other than delete and share; the base does nothing.
     */
    protected open fun onMenuItemSelected(item: MenuItem) {

    }

    private fun shareCurrentItem() {
        // Runs only while items exist and the view is attached.
        if (mediaItems.isNotEmpty() && view?.findViewById<ViewPager2>(R.id.viewPager2) != null) {
            val currentItem =
                mediaItems[requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem]
            // MediaUriHelper turns the item path into a Uri that other apps can open through the
            // share intent.
            val file =
                MediaUriHelper.getFileUri(requireContext(), currentItem.getMediaItemPath())
            // The wildcard MIME type matches any video or image target app, because only the video
            // flag is known here.
            val type = if (currentItem.isMediaItemVideo()) {
                "video/*"
            } else {
                "image/*"
            }
            startActivity(
                ShareCompat.IntentBuilder.from(requireActivity())
                    .setType(type)
                    .setStream(file)
                    .intent
            )
        }
    }

    /**
     * The removal takes effect only when the runtime list object is a MutableList. The first item
     * whose path matches is removed and its index returned. The method returns right after
     * removeAt, so the iteration never continues over the changed list.
     */
    private fun removeItemByPath(deletedPath: String): Int {
        if (mediaItems is MutableList) {
            for (index in mediaItems.withIndex()) {
                if (index.value.getMediaItemPath() == deletedPath) {
                    mediaItems.removeAt(index.index)
                    return index.index
                }
            }
        }
        return -1
    }

    /**
     * Required by the listener interface; a preview has no album to load, so it is left empty.
     */
    override fun onAlbumLoaded(list: List<MediaItem>, pageIndex: Int) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
