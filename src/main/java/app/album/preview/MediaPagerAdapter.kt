/*
 * Shows each media item in the list as one page with a zoomable PhotoView. A file already present
 * under MediaFileHelper's root directory is loaded in preference to the item's cover path. The
 * adapter keeps the caller's list by reference, so the preview fragment can remove an entry from
 * that same list and then notify the adapter of the removal.
 */
package app.album.preview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.album.MediaFileHelper
import app.core.ImageLoader
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.kyt.R
import uk.co.senab.photoview.PhotoView

class MediaPagerAdapter(val items: List<MediaItem>) :
    RecyclerView.Adapter<MediaPagerAdapter.PreviewViewHolder>() {
    override fun onBindViewHolder(
        holder: PreviewViewHolder,
        position: Int
    ) {
        // position always lies below items.size, as reported by getItemCount, so it indexes the
        // list directly.
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PreviewViewHolder {
        // attachToRoot is false because RecyclerView attaches the page itself; the parent is still
        // passed so the layout params from the XML apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_album_page_item_preview_wrapper, parent, false)
        return PreviewViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class PreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder and reused on every bind, because the holder is recycled
         * across positions.
         */
        val coverView = itemView.findViewById<PhotoView>(R.id.viewCoverView)

        /**
         * Video and non-video items follow the same rule: when existsInRoot reports the file name
         * as present, the full local file is loaded; otherwise the cover path is loaded.
         */
        fun bind(item: MediaItem) {
            if (item.isMediaItemVideo()) {
                if (MediaFileHelper.existsInRoot(item.getMediaItemFileName())) {
                    ImageLoader.load(
                        coverView,
                        MediaFileHelper.getRootFilePath(item.getMediaItemFileName())
                    )
                } else {
                    ImageLoader.load(coverView, item.getMediaItemCoverPath())
                }
            } else {
                if (MediaFileHelper.existsInRoot(item.getMediaItemFileName())) {
                    ImageLoader.load(
                        coverView,
                        MediaFileHelper.getRootFilePath(item.getMediaItemFileName())
                    )
                } else {
                    ImageLoader.load(coverView, item.getMediaItemCoverPath())
                }
            }
        }
    }
}
