package ui

import album.page.RemoteAlbumPageFragment
import app.album.adapter.BaseMediaAdapter
import app.album.preview2.MediaPreviewFragment
import app.album2.DownloadDelegate
import app.album2.PageEvent
import cn.renvofen.caeuicore.album.MediaItem

class CameraPreviewFragment(
    private val delegate6: DownloadDelegate,
    pageId: Int,
    event: PageEvent
) :
    RemoteAlbumPageFragment(delegate6, pageId, event) {

    /**
     * One adapter per fragment, with this fragment as selection listener; both adapter getters
     * return it.
     */
    private val adapter2 = CameraMediaAdapter(delegate6, pageId, this)

    override fun getMediaAdapter(): BaseMediaAdapter<*> = getRemoteAdapter()

    override fun getRemoteAdapter(): CameraMediaAdapter = adapter2

    override fun onItemClick(position: Int, item: MediaItem) {
        event.onItemClicked(position, item)
        // The position is passed on unchanged, so it must index adapter.nonGroupItems.
        MediaPreviewFragment(
            delegate = delegate6,
            mediaItems = adapter.nonGroupItems,
            position = position,
            pageId = pageId,
            downloadDialogCallback = this
        ).showDialog(childFragmentManager, "preview")
    }
}
