/*
 * Adapter for camera media items that shows whether each item has been downloaded. Each item's
 * state is cached by path in downloadStates; the delegate is asked only on the first bind of a
 * path. markDownloaded sets paths to true and redraws all items with a "downloaded" payload.
 */
package ui

import android.util.Log
import android.view.ViewGroup
import app.album.DownloadViewHolder
import app.album.adapter.CameraMediaAdapter as DownloadMediaAdapter
import app.album.adapter.SelectableAdapter
import app.album2.DownloadDelegate
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.kyt.ui.album.CameraMediaItemViewWrapper

class CameraMediaAdapter(
    delegate: DownloadDelegate,
    pageId: Int,
    event: SelectableAdapter.SelectionListener<MediaItem>
) : DownloadMediaAdapter(delegate, pageId, event) {

    override fun bindItem(holder: DownloadViewHolder, position: Int, item: MediaItem, payload: String) {
        val itemPath = item.mediaItemPath;
        val itemName = item.mediaItemFileName;
        // The cache is keyed by path, but the delegate is queried by file name and page id.
        var downloaded = downloadStates[itemPath]
        if (downloaded == null) {
            downloaded = delegate.isDownloaded(itemName, pageId)
            // Caching the answer avoids asking the delegate again for this path on later binds.
            downloadStates[itemPath] = downloaded
        }
        holder.updateDownloaded(downloaded)
        Log.d("123->", "onBindViewHolder setDownloaded  path=" + itemPath + " name=" + itemName + " ")
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        return DownloadViewHolder(CameraMediaItemViewWrapper(parent.context))
    }

    override fun markDownloaded(path: List<String>) {
        Log.d("123->", "setDownloaded=" + path)
        path.forEach { downloadStates[it] = true }
        // Every row is refreshed, because the marked paths are not mapped to positions.
        notifyItemRangeChanged(0, itemCount, "downloaded")
    }
}
