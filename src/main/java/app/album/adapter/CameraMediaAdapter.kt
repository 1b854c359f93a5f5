/*
 * Shows a date-grouped media list in which each item row indicates whether its file has been
 * downloaded. Download state is cached per key in downloadStates. Binding fills the cache by
 * asking the delegate, and markDownloaded stores true for each given string and then rebinds every
 * row with the "downloaded" payload.
 */
package app.album.adapter

import android.util.Log
import android.view.ViewGroup
import app.album.DownloadViewHolder
import app.album2.DownloadDelegate
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.widget.CameraMediaItemView

open class CameraMediaAdapter(val delegate: DownloadDelegate,
                              val pageId: Int,
                              event: SelectableAdapter.SelectionListener<MediaItem>): DateGroupAdapter<DownloadViewHolder>(event) {

    @JvmField protected val downloadStates = mutableMapOf<String, Boolean>()

    override fun bindItem(holder: DownloadViewHolder, position: Int, item: MediaItem, payload: String) {
        val url = item.mediaItemUrl
        val name = item.mediaItemFileName
        // getOrPut queries the delegate only on a cache miss, and later binds of the same URL
        // reuse the stored value.
        val downloaded = downloadStates.getOrPut(url) { delegate.isDownloaded(name, pageId) }
        holder.updateDownloaded(downloaded)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        return DownloadViewHolder(CameraMediaItemView(parent.context))
    }

    open fun markDownloaded(path: List<String>) {
        Log.d("123->","setDownloaded=${path}")
        path.forEach { downloadStates[it] = true }
        notifyItemRangeChanged(0, itemCount, "downloaded")
    }

    fun getDownloadStates(): Map<String, Boolean> {
        return downloadStates
    }
}
