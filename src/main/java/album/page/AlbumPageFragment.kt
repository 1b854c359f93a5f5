/*
 * Shows one album page as a date-grouped media grid fed by a FileDelegate, and handles the page's
 * click, delete, share and selection actions. onViewReady builds the adapter through the
 * createAdapter hook, wires the RecyclerView, shows the loading bar and asks the delegate for page
 * 0. The delegate answers through onAlbumLoaded, and showItems either replaces or appends items.
 * Deletions go out through the delegate and come back through onFilesDeleted. The fragment stays
 * registered on EventBus from onViewReady until onDestroy, and it registers itself as the
 * PageEvent's view control on every resume.
 */
package album.page

import android.os.Build
import android.view.View
import android.widget.ProgressBar
import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.AlbumGridlayoutManager
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.gps.map.GpsVideoPlayerActivity
import app.album.MediaUriHelper
import app.album.SpacingDecoration
import app.album.adapter.DateGroupAdapter
import app.album.adapter.LocalMediaItemAdapter
import app.album.adapter.SelectableAdapter
import app.album2.FileDelegate
import app.album2.PageEvent
import app.album2.ViewControl
import app.core.ImageLoader
import app.fragment.LazyLoadFragment
import app.album.preview2.ItemPreviewFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

open class AlbumPageFragment(
    val delegate: FileDelegate,
    val pageId: Int,
    val event: PageEvent
) : LazyLoadFragment(), ViewControl,
    FileDelegate.ResultListener, SelectableAdapter.SelectionListener<MediaItem> {
    /**
     * Subclasses override this hook to supply their own DateGroupAdapter. It is called once per
     * onViewReady, before any adapter-dependent wiring.
     */
    open fun createAdapter(): DateGroupAdapter<*> {
        return LocalMediaItemAdapter(this)
    }

    /**
     * This stays uninitialized until onViewReady runs, so delete, share, selection and setEnabled
     * calls made before that throw UninitializedPropertyAccessException.
     */
    lateinit var adapter: DateGroupAdapter<*>


    override val layoutRes: Int
        get() = R.layout.frg_album_page

    override fun onViewReady() {
        super.onViewReady()
        // The adapter has to exist before the layout manager is built, because
        // AlbumGridlayoutManager receives it.
        adapter = createAdapter()
        requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)
            .layoutManager =
            AlbumGridlayoutManager(requireContext(), adapter)
        requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)
            .adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)
            .addItemDecoration(
                SpacingDecoration(
                    ImageLoader.getSpacing(
                        requireView()
                            .findViewById<RecyclerView>(R.id.viewRecyclerView),
                        1
                    )
                )
            )

        requireView().findViewById<ProgressBar>(R.id.viewLoading).visibility = View.VISIBLE
        // This passes itself as the ResultListener, so the loaded list arrives in onAlbumLoaded
        // with pageIndex 0.
        delegate.loadAlbum(pageId, 0, this)

        // Unregistered in onDestroy, not in a view callback, so a recreated view finds it registered.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onAlbumLoaded(list: List<MediaItem>, pageIndex: Int) {
        showItems(list, pageIndex)
    }




    /**
     * 删除
     * item 不传一次删除多个
     * item 传一次删除一个
     */
    fun delete(item: MediaItem? = null) {
        // With no item, every selected path is sent. An empty selection still reaches the delegate
        // as an empty list.
        val paths = if (item == null) adapter.getSelectedItems().map { it.mediaItemPath }
        else arrayListOf(item.mediaItemPath)
        println("==========delete:${paths.joinToString()}")
        // The outcome arrives through onFilesDeleted, which drops the successfully deleted paths
        // from the grid.
        delegate.delete(paths, this)
    }

    /**
     * Android 11 及以上按 MediaItem 删除，以下走 delete
     */
    fun deleteItems(item: MediaItem? = null) {
        // The delegate receives whole MediaItems here rather than paths.
        if (Build.VERSION.SDK_INT < 30) {
            return delete(item)
        }
        val items = if (item == null) adapter.getSelectedItems() else listOf(item)
        println("==========delete2:${items.joinToString()}")
        delegate.deleteItems(items, this)
    }

    fun handleDeleteResult(path: List<String>, success: List<String>) {
        // Only paths reported in success are removed. If nothing succeeded, the grid is left as it
        // was.
        if (success.isNotEmpty()) {
            adapter.removeItemsByPath(success)
        }
    }

    override fun onFilesDeleted(path: List<String>, success: List<String>) {
        handleDeleteResult(path, success)
    }

    override fun onItemClick(position: Int, item: MediaItem) {
        // The PageEvent is notified before navigation. The position passes unchanged as the
        // starting index into getNonGroupItems().
        event.onItemClick(position, item)
        if (item.isMediaItemVideo) {
            GpsVideoPlayerActivity.open(requireContext(), item.mediaItemPath)
        } else {
            ItemPreviewFragment(
                delegate,
                adapter.getNonGroupItems(),
                position,
                this
            ).show(childFragmentManager, "preview")
        }
    }

    fun showItems(items: List<MediaItem>, pageIndex: Int) {
        println("lshdjalkdjnalksdjlak  $pageIndex")
        // Page 0 replaces the whole list and hides the loading bar, and later pages are appended.
        // The bar is only ever hidden on page 0. A null view is tolerated because the callback can
        // arrive after the view is gone.
        if (pageIndex == 0) {
            adapter.setItems(items)
            view?.findViewById<ProgressBar>(R.id.viewLoading)?.visibility = View.GONE
        } else {
            adapter.appendItems(items)

        }
    }


    fun loadFirstPage() {

        // When there is no view, the bar is skipped, but page 0 is still requested.
        view?.findViewById<ProgressBar>(R.id.viewLoading)?.visibility = View.VISIBLE
        delegate.loadAlbum(pageId, 0, this)
    }


    override fun reload() {
        loadFirstPage()
    }

    override fun onModeChanged(mode: Int) {
        event.onModeChanged(mode)
    }


    override fun setSelectionMode(enabled: Boolean) {
        adapter.setSelectionMode(enabled)
    }

    override fun performAction(action: Int) {
        // Codes not matched here are ignored. DELETE_SCOPED falls back to path deletion below API
        // 30.
        when (action) {
            PageActions.DELETE -> {
                delete()
            }

            PageActions.SHARE -> {
                shareItems()
            }

            PageActions.DELETE_SCOPED -> {
                deleteItems()
            }
        }
    }



    /**
     * 分享
     */
    private fun shareItems() {
        val items =
            adapter.getSelectedItems()
        var isVideo = false
        val paths = mutableListOf<String>()
        for (item in items) {
            isVideo = item.isMediaItemVideo
            paths.add(item.mediaItemPath)
        }
        val type = if (isVideo) "video/*" else "image/*"
        val shareIntent =
            ShareCompat.IntentBuilder.from(requireActivity()).setType(type)
        paths.forEach { path ->
            val uri = MediaUriHelper.getFileUri(requireContext(), path) ?: return@forEach
            shareIntent.addStream(uri)

        }
        startActivity(shareIntent.createChooserIntent())
    }

    override fun getSelectedCount(): Int {
        return adapter.getSelectedCount()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registration in onViewReady, which also guards against registering
        // twice.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onMessageEvent(event: MessageEvent) {
        // Only the message "0" triggers a reload, and every other message is ignored.
        if (event.message == "0") {
            println("sujhdfgsjhfghsjdfsdj  接收 $event")
            reload()
        }
    }

    /**
     * 进入页面
     */
    override fun onResume() {
        super.onResume()
        // Whichever page resumed most recently becomes the control the PageEvent drives.
        event.setViewControl(this)
    }

    override fun setEnabled(enabled: Boolean) {
        // true clears the selection and false selects everything.
        if (enabled) adapter.clearSelection()
        else adapter.selectAll()

    }

}
