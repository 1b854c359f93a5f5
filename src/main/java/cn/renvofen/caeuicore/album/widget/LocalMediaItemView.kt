/*
 * Renders one square cell of the local album grid, showing a media item's size, a cover, badges
 * for video and Emr video, and a checkbox in edit mode. For videos, bindData first looks for a PNG
 * thumbnail in the thumbnail cache directory. It falls back to the item's cover path when no
 * usable thumbnail is found. Child views come from findCachedView, which memoizes them in a
 * per-instance map.
 */
package cn.renvofen.caeuicore.album.widget

import android.annotation.SuppressLint
import android.view.View

import app.album.ItemActions
import app.album.MediaFileHelper
import app.core.ImageLoader

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem

import java.text.SimpleDateFormat

internal class LocalMediaItemView(context: android.content.Context) : DimensionRatioFrameLayout(context),
    ItemActions<MediaItem> {
    override val dimensionRatio: Float
        get() = 1F

    init {
        android.view.LayoutInflater.from(context).inflate(R.layout.view_local_album_item, this, true)
        setBackgroundColor(android.graphics.Color.parseColor("#10000000"))
    }

    // 选择模式
    override fun setEditMode(edit: Boolean) {
        (findCachedView(R.id.viewCheckbox) as android.widget.CheckBox).visibility =
            if (edit) android.view.View.VISIBLE else android.view.View.GONE
    }

    override fun setChecked(checked: Boolean) {
        (findCachedView(R.id.viewCheckbox) as android.widget.CheckBox).isChecked = checked
    }

    /**
     * viewSize, viewCover and viewIsVideo must exist in the layout because their casts are
     * non-null; viewIsEmrVideo is optional, since it goes through a nullable cast and a safe call.
     */
    override fun bindData(item: MediaItem) {
        (findCachedView(R.id.viewSize) as android.widget.TextView).text = item.getSize(context)


        // video的缩略图,要先从缓存去取
        if (item.isMediaItemVideo()) {
            // The extension is the text after the last dot, so clip.mp4 yields mp4 and the
            // thumbnail name below becomes clip.png.
            val extension = item.mediaItemFileName.split(".").last()
            val imageName = item.mediaItemFileName.replace(extension, "png")

            // 如果有则先设置
            val file = java.io.File(MediaFileHelper.getThumbCacheDirectory(), imageName)

            val cachePaths = MediaFileHelper.getThumbCacheDirectory().listFiles()

            for (i in cachePaths.indices) {
                println("========  cache  ${cachePaths[i].absolutePath}")
            }

            // A zero-length cached file counts as absent, and the item's cover path is loaded
            // instead.
            if (file.exists() && file.length() > 0) {
                ImageLoader.loadImage(
                    findCachedView(R.id.viewCover) as android.widget.ImageView,
                    file.absolutePath
                )
            } else {
                ImageLoader.loadImage(
                    findCachedView(R.id.viewCover) as android.widget.ImageView,
                    item.getMediaItemCoverPath()
                )
            }
        } else {
            // image直接显示即可
            ImageLoader.loadImage(
                findCachedView(R.id.viewCover) as android.widget.ImageView,
                item.getMediaItemCoverPath()
            )
        }

        (findCachedView(R.id.viewIsVideo) as android.widget.ImageView).visibility =
            if (item.isMediaItemVideo()) android.view.View.VISIBLE else android.view.View.GONE
        (findCachedView(R.id.viewIsEmrVideo) as android.widget.ImageView?)?.apply { visibility = if (!item.isEmrVideo()) android.view.View.GONE else android.view.View.VISIBLE }
    }

    /**
     * 在 [Activity.onDestroy] 时可调用, 做清理工作, 以避免将不必要的 [Activity] 引用维持住
     */
    override fun clearViewCache() {
        // This clears itemViewCache only; the parent's cache is not used by these overrides.
        itemViewCache.clear()
    }

    /**
     * 获取到的 [View] 会被维护到缓存中, 无需每次都执行 [findViewById] , 使用时需注意不要跨 [Activity.onDestroy] 生命周期使用,
     * 以避免将不必要的 [Activity] 引用维持住, 生命周期结束时候需要调用 [clearViewCache] 清理缓存
     */
    override fun findCachedView(id: Int): View? {
        var view = itemViewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                itemViewCache[id] = view
            }
        }
        return view
    }

    /**
     * Initialized after the init block, so init must not call findCachedView; absent ids are never
     * cached and are searched again on each call.
     */
    private var itemViewCache: MutableMap<Int, View?> = mutableMapOf<Int, View?>()

    /**
     * A SimpleDateFormat keeps mutable state, so this instance must not be shared across threads;
     * the annotation silences the lint warning about the implicit default locale.
     */
    @SuppressLint("SimpleDateFormat")
    val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
}
