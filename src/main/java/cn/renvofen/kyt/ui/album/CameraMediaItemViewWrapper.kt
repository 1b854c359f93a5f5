/*
 * Binds a MediaItem to the view's widgets: size text, video badge, capture time, cover image
 * loaded through ImageLoader, and EMR-video badge.
 */
package cn.renvofen.kyt.ui.album

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import app.core.ImageLoader
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.widget.CameraMediaItemView
import java.text.SimpleDateFormat

class CameraMediaItemViewWrapper(context: Context) : CameraMediaItemView(context) {

    /**
     * One formatter per view, because SimpleDateFormat keeps state and should not be shared across
     * threads.
     */
    @SuppressLint("SimpleDateFormat")
    val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

    override fun bindData(mediaItem: MediaItem) {
        Log.d("123->", "CameraMediaItemViewWrapper bindData  ${mediaItem.getMediaItemCoverPath()}")
        // Each widget is nullable and is skipped if it is absent from the layout.
        tvSize?.text = mediaItem.getSize(context)
        viewIsVideo?.visibility = if (mediaItem.isMediaItemVideo()) VISIBLE else GONE
        viewDate?.text = dateFormat.format(mediaItem.getMediaItemTime())
        ivCover?.let {
            ImageLoader.load(it, mediaItem.getMediaItemCoverPath())
        }
        viewIsEmrVideo?.visibility = if (mediaItem.isEmrVideo()) VISIBLE else GONE
    }
}
