/*
 * Shows a list of media items as zoomable pictures in a RecyclerView. Every row inflates the same
 * preview layout. Binding loads a picture into that row's PhotoView: the cover path for a video,
 * and the media path itself for an image.
 */
package app.album.preview2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core.ImageLoader
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import uk.co.senab.photoview.PhotoView

class ImagePreviewAdapter(private val items: List<MediaItem>) :
    RecyclerView.Adapter<ImagePreviewAdapter.ImageViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_album_page_item_preview, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    class ImageViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The view is looked up once per holder, so rebinding a recycled row only changes which
         * picture is loaded.
         */
        private val cover: PhotoView = itemView.findViewById(R.id.viewCoverView)

        fun bind(item: MediaItem) {
            println("123->  PageItemPreviewAdapter bind=${item.getMediaItemPath()} ")
            // 显示封面（视频/图片）
            if (item.isMediaItemVideo()) {
                ImageLoader.load(cover, item.getMediaItemCoverPath())
            } else {
                ImageLoader.load(cover, item.getMediaItemPath())
            }
        }
    }
}
