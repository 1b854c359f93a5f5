/*
 * A media preview pager that adds a download menu entry for the item currently shown. It checks
 * the DownloadDelegate first and shows a completion toast if the file is already stored. Otherwise
 * it queues the file, and for videos it also queues a PNG cover. The download result arrives at
 * this fragment and is passed straight to the callback given at construction.
 */
package album.page

import android.view.MenuItem
import android.widget.Toast
import androidx.viewpager2.widget.ViewPager2
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import app.album.preview2.ItemPreviewFragment
import app.album2.DownloadDelegate
import app.album2.DownloadInfo

class PreviewPageFragment(
    delegate: DownloadDelegate,
    items: List<MediaItem>, selectedIndex: Int,
    private val pageId: Int,
    callback: DownloadDelegate.DownloadListener
) : ItemPreviewFragment(
    delegate, items, selectedIndex, callback
), DownloadDelegate.DownloadListener {
    /**
     * These keep the constructor arguments available to this class's own menu and callback code.
     */
    val downloadDelegate: DownloadDelegate = delegate
    val previewItems: List<MediaItem> = items
    val downloadListener: DownloadDelegate.DownloadListener = callback

    override fun getMenuResId(): Int {
        return R.menu.menu_album_page_item_preview
    }

    override fun onOtherMenuItem(menuItem: MenuItem) {
        super.onOtherMenuItem(menuItem)
        if (menuItem.itemId == R.id.menuDownload) {
            // The pager's current position indexes previewItems, so previewItems must be in the
            // same order as the pager's pages.
            val item = previewItems[requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem]
            val path = item.mediaItemPath
            val name = item.mediaItemFileName
            val time = item.mediaItemTime
            // The check is keyed by the remote path and the pageId.
            if (downloadDelegate.isDownloaded(path, pageId))
                Toast.makeText(
                    requireContext(),
                    R.string.case_ui_core_downloader_complete_title,
                    Toast.LENGTH_SHORT
                ).show()

            else {
                if (item.isMediaItemVideo) {
                    // The last dot-separated segment is swapped for png, so "clip.mp4" becomes
                    // "clip.png".
                    val coverName =
                        name.replace(name.split(".").last(), "png")
                    // Videos send the item time along with a cover entry. Images below use the
                    // two-argument DownloadInfo and send no covers.
                    downloadDelegate.download(
                        listOf(
                            DownloadInfo(
                                path, name, time
                            )
                        ), listOf(
                            DownloadInfo(
                                item.mediaItemCoverPath,
                                coverName
                            )
                        ), pageId, this
                    )
                } else {

                    downloadDelegate.download(
                        listOf(
                            DownloadInfo(
                                path, name
                            )
                        ),
                        listOf(), pageId, this
                    )
                }
            }
        }
    }

    override fun onDownloadFinished(path: List<String>, success: List<String>) {
        // Results are forwarded unchanged, so the opener, such as RemoteAlbumPageFragment, is the
        // one that updates its grid.
        downloadListener.onDownloadFinished(path, success)

    }
}
