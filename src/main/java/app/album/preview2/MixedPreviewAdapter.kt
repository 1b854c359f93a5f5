/*
 * Shows media items in one RecyclerView with two row kinds, picked through getItemViewType: videos
 * get a player layout and images get a zoomable picture layout. Binding points a video's player,
 * or an image's picture, at the copy found in the MediaFileHelper root when one exists. Otherwise
 * it uses the item's media path for a video or its cover path for an image.
 */
package app.album.preview2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.album.MediaFileHelper
import app.core.ImageLoader
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem
import m.mifan.player.PlayerView
import uk.co.senab.photoview.PhotoView

class MixedPreviewAdapter(private val items: List<MediaItem>) :
    RecyclerView.Adapter<MixedPreviewAdapter.MediaViewHolder>() {

    companion object {

        const val VIEW_TYPE_VIDEO = 1
        const val VIEW_TYPE_IMAGE = 2

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {

        // Any view type other than VIEW_TYPE_IMAGE falls through to the video layout, so
        // VIEW_TYPE_VIDEO needs no check of its own.
        val  holder = if (viewType == VIEW_TYPE_IMAGE) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_album_page_image_preview, parent, false)
            MediaViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_album_page_video_preview, parent, false)
            MediaViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        return if (items[position].isMediaItemVideo()) VIEW_TYPE_VIDEO else VIEW_TYPE_IMAGE
    }

    class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * One holder class serves both layouts and looks up both ids in either one, so each layout
         * needs a player view and a cover view for these non-null fields.
         */
        private val player: PlayerView = itemView.findViewById(R.id.viewPlayer)
        private val cover: PhotoView = itemView.findViewById(R.id.viewCoverView)


        fun bind(item: MediaItem) {
            // 视频设置播放源，图片显示封面
            if (item.isMediaItemVideo()) {
                // The root copy is checked first, so when it exists it takes priority over the
                // item's own path.
                if (MediaFileHelper.existsInRoot(item.getMediaItemFileName())) {
                    val url = MediaFileHelper.getRootFilePath(item.getMediaItemFileName())
                    player.setDataSource(url)
                } else {
                    player.setDataSource(item.getMediaItemPath())
                }
            } else {
                if (MediaFileHelper.existsInRoot(item.getMediaItemFileName())) {
                    val url = MediaFileHelper.getRootFilePath(item.getMediaItemFileName())
                    ImageLoader.load(cover, url)
                } else {
                    ImageLoader.load(cover, item.getMediaItemCoverPath())
                }

            }
        }


    }
}
