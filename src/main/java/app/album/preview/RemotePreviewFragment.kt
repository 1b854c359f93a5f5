/*
 * Preview for server-side items, built on MediaPreviewFragment, with the DownloadDelegate supplied
 * as its delete delegate. The toolbar choice depends on whether the current item is downloaded for
 * pageId. getMenuResId decides the first choice, and a page transformer re-checks on every page
 * movement. The download menu action fetches the current item through the delegate, adding a PNG
 * cover file for videos. This fragment is the DownloadListener and forwards each result unchanged
 * to the callback.
 */
package app.album.preview

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import app.album2.DownloadDelegate
import app.album2.DownloadInfo
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.kyt.R

/**
 * 用于查看服务器端图片界面
 */
class RemotePreviewFragment(
    private val delegate: DownloadDelegate,
    items: List<MediaItem>,
    private val initialIndex: Int,
    private val pageId: Int,
    private val callback: DownloadDelegate.DownloadListener
) : MediaPreviewFragment(
    delegate,
    items,
    initialIndex, callback
), DownloadDelegate.DownloadListener {

    /**
     * The base onViewCreated calls this during setup, so only the initial item decides the first
     * toolbar; later pages are handled by updateToolbarForPage.
     */
    override fun getMenuResId(): Int {
        //根据初始页面是否已下载，提供不同样式的菜单
        if (delegate.isDownloaded(
                mediaItems[initialIndex].getMediaItemFileName(),
                pageId
            )
        ) {
            //已下载的
            return R.menu.menu_album_page_item_local
        }
        // A non-local id makes the base show the preview toolbar with its download entry.
        return R.menu.menu_album_page_item_preview
    }

    //更新工具条时显示对应的
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // super runs first so the toolbars and pager adapter exist before the transformer starts
        // touching them.
        super.onViewCreated(view, savedInstanceState)
        // ViewPager2 calls the transformer for every attached page on each scroll frame, so the
        // toolbar check repeats often while swiping.
        requireView().findViewById<ViewPager2>(R.id.viewPager2)
            .setPageTransformer { page, position ->
                //切换图片时处理标题栏
                updateToolbarForPage(page, position)
            }
    }

    /**
     * The page and offset arguments are ignored. The decision uses the pager's currentItem, which
     * changes only once a page is selected, so the toolbar switches after a swipe settles past
     * halfway.
     */
    private fun updateToolbarForPage(view: View, position: Float) {
        val imageItem =
            mediaItems[requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem]
        if (delegate.isDownloaded(imageItem.getMediaItemFileName(), pageId)) {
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
    }

    /**
     * The base implementation is empty, so only the download id is handled.
     */
    override fun onMenuItemSelected(item: MenuItem) {
        super.onMenuItemSelected(item)
        when (item.itemId) {
            R.id.menuDownload -> {
                val imageItem =
                    mediaItems[requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem]
                val remotePath = imageItem.getMediaItemPath()
                val fileName = imageItem.getMediaItemFileName()
                val time = imageItem.getMediaItemTime()
                // A file counts as downloaded per pageId, so the same file name on another page is
                // checked separately.
                if (delegate.isDownloaded(fileName, pageId)) {
                    //已下载
                    Toast.makeText(
                        requireContext(),
                        R.string.case_ui_core_downloader_complete_title,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                } else {
                    if (imageItem.isMediaItemVideo()) {
                        //视频
                        val coverFileName = fileName.substringBeforeLast(".") + ".png"
                        // Videos send the main file with its time, plus a second list holding the
                        // remote cover image saved under coverFileName. Images pass an empty cover
                        // list and no time.
                        delegate.download(
                            listOf(
                                DownloadInfo(
                                    remotePath,
                                    fileName,
                                    time
                                )
                            ),
                            listOf(DownloadInfo(imageItem.getMediaItemCoverPath(), coverFileName)),
                            pageId,
                            this@RemotePreviewFragment,

                        )
                    } else {
                        //下载图片
                        delegate.download(
                            listOf(
                                DownloadInfo(
                                    remotePath,
                                    fileName
                                )
                            ),
                            listOf(),
                            pageId,
                            this@RemotePreviewFragment,
                        )
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The toolbar is not refreshed here; only the page transformer re-evaluates isDownloaded.
     */
    override fun onDownloadFinished(path: List<String>, success: List<String>) {
        //下载完毕，通知回调
        callback.onDownloadFinished(path, success)
    }

}
