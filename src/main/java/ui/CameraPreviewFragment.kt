/*
 * Remote album page that shows camera media through CameraMediaAdapter and opens a preview dialog
 * when an item is clicked.
 */
package ui

import album.page.RemoteAlbumPageFragment
import app.album.adapter.DateGroupAdapter
import app.album.preview2.MediaPreviewFragment
import app.album2.DownloadDelegate
import app.album2.PageEvent
import cn.renvofen.caeuicore.album.MediaItem

class CameraPreviewFragment(
    downloadDelegate: DownloadDelegate,
    pageId: Int,
    event: PageEvent
) :
    RemoteAlbumPageFragment(downloadDelegate, pageId, event) {

    /**
     * The fragment acts as the adapter's selection listener.
     */
    private val previewAdapter = CameraMediaAdapter(downloadDelegate, pageId, this)

    /**
     * Returns the same adapter instance that remoteAdapter exposes.
     */
    override fun createAdapter(): DateGroupAdapter<*> = remoteAdapter

    override val remoteAdapter: CameraMediaAdapter get() = previewAdapter

    override fun onItemClick(position: Int, item: MediaItem) {
        event.onItemClick(position, item)
        // The event is forwarded first, then the preview opens on all non-group items at the
        // clicked position, with this fragment as callback.
        MediaPreviewFragment(
            delegate = downloadDelegate,
            items = adapter.getNonGroupItems(),
            currentIndex = position,
            pageId = pageId,
            callback = this
        ).show(childFragmentManager, "preview")
    }
}
