/*
 * Album page for media that has to be downloaded before it is local. It replaces the grid adapter
 * with a CameraMediaAdapter and turns the DELETE_SCOPED action into a download of the selection. A
 * video click plays the local copy once one exists, and any other click opens a
 * PreviewPageFragment. Finished downloads come back through onDownloadFinished and mark their
 * paths as downloaded in the adapter.
 */
package album.page

import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.gps.map.GpsVideoPlayerActivity
import app.album.adapter.CameraMediaAdapter
import app.album.adapter.DateGroupAdapter
import app.album2.DownloadDelegate
import app.album2.DownloadInfo
import app.album2.PageEvent

open class RemoteAlbumPageFragment(
    delegate: DownloadDelegate,
    pageId: Int,
    event: PageEvent
) : AlbumPageFragment(delegate, pageId, event), DownloadDelegate.DownloadListener {
    val downloadDelegate: DownloadDelegate = delegate
    /**
     * This is created when the fragment is constructed, with the fragment as its listener.
     * createAdapter returns this same instance every time, so a recreated view reuses it.
     */
    open val remoteAdapter: CameraMediaAdapter = CameraMediaAdapter(delegate, pageId, this)


    override fun createAdapter(): DateGroupAdapter<*> {
        return remoteAdapter
    }

    override fun onItemClick(position: Int, item: MediaItem) {
        event.onItemClick(position, item)
        if (item.isMediaItemVideo) {
            // Both the downloaded check and the local path are looked up by file name and pageId.
            GpsVideoPlayerActivity.open(
                requireContext(),
                if (downloadDelegate.isDownloaded(
                        item.mediaItemFileName,
                        pageId
                    )
                ) downloadDelegate.getLocalPath(item.mediaItemFileName, pageId)
                else item.mediaItemPath
            )
        } else {
            PreviewPageFragment(
                downloadDelegate,
                adapter.getNonGroupItems(),
                position,
                pageId,
                this
            ).show(childFragmentManager, "preview")
        }


    }


    /**
     * 下载
     */
    fun downloadSelected() {
        // The time is only sent for videos, and images carry 0.
        val downloadItems = adapter.getSelectedItems().map { item ->
            DownloadInfo(
                item.mediaItemPath, item.mediaItemFileName,
                if (item.isMediaItemVideo) item.mediaItemTime else 0
            )
        }
        // The first selected item decides the case. If it is a video, a cover is requested for
        // every selected item, so "a.mp4" gives "a.png" and a name without a dot, such as "a",
        // gives "a.png".
        if (adapter.getSelectedItems().firstOrNull()?.isMediaItemVideo == true) {
            val coverItems = adapter.getSelectedItems().map { item ->
                DownloadInfo(
                    item.mediaItemCoverPath,
                    item.mediaItemFileName.substringBeforeLast(".") + ".png"
                )
            }
            downloadDelegate.download(downloadItems, coverItems, pageId, this)
        } else {
            downloadDelegate.download(downloadItems, emptyList(), pageId, this)
        }

    }

    fun onFilesDownloaded(paths: List<String>, downloadedPaths: List<String>) {
        // Only successfully downloaded paths are marked, and an empty result changes nothing.
        if (downloadedPaths.isNotEmpty()) {
            remoteAdapter.markDownloaded(downloadedPaths)
        }
    }


    override fun performAction(action: Int) {
        // Code 2 starts a download here instead of a deletion. Every other code is handled by the
        // base class.
        if (action == PageActions.DELETE_SCOPED) {
            downloadSelected()
        } else {
            super.performAction(action)

        }
    }

    override fun onDownloadFinished(path: List<String>, success: List<String>) {
        onFilesDownloaded(path, success)
    }

    override fun reload() {
        loadFirstPage()
    }
}
