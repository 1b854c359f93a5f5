/*
 * Renders one square cell of a media grid: a cover image, a size label, a selection checkbox and a
 * downloaded badge. The constructor inflates the cell layout and keeps child views in fields. The
 * interface callbacks instead reach their children through findCachedView, which memoizes lookups
 * in a per-instance map until clearViewCache empties it.
 */
package cn.renvofen.caeuicore.album.widget

import android.view.View

import app.album.DownloadableView
import app.core.ImageLoader

import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.album.MediaItem

open class CameraMediaItemView(context: android.content.Context) : DimensionRatioFrameLayout(context),
    DownloadableView<MediaItem> {
    /**
     * Width divided by height; with 1 the inherited onMeasure turns an exact width of 300 px into
     * a height of 300 px.
     */
    override val dimensionRatio: Float
        get() = 1F

    // 封面
    var ivCover: android.widget.ImageView? = null

    var viewIsEmrVideo: android.widget.ImageView? = null

    var viewIsVideo: android.widget.ImageView? = null
    var viewDate: android.widget.TextView? = null
    var tvSize: android.widget.TextView? = null

    /**
     * Inflating with attachToRoot true makes the layout's views children of this frame, so the
     * findViewById calls below can resolve them; a missing id leaves its field null.
     */
    init {
        android.view.LayoutInflater.from(context).inflate(R.layout.view_camera_media_item, this, true)
        setBackgroundColor(android.graphics.Color.parseColor("#10000000"))
        tvSize = findViewById(R.id.viewSize)
        viewDate = findViewById(R.id.viewDate)
        ivCover = findViewById(R.id.viewCover)
        viewIsVideo = findViewById(R.id.viewIsVideo)
        viewIsEmrVideo = findViewById<android.widget.ImageView?>(R.id.viewIsEmrVideo)
    }

    // 选择模式
    override fun setEditMode(onSelectView: Boolean) {
        (findCachedView(R.id.viewCheckbox) as android.widget.CheckBox).visibility =
            if (onSelectView) android.view.View.VISIBLE else android.view.View.GONE
        println("====view onSelectView=${onSelectView}")

    }

    /**
     * The non-null casts require viewSize and viewCover to exist in the inflated layout; if either
     * is absent, casting the null lookup result throws.
     */
    override fun bindData(item: MediaItem) {
        (findCachedView(R.id.viewSize) as android.widget.TextView).text = item.getSize(context)
        ImageLoader.loadImage(
            findCachedView(R.id.viewCover) as android.widget.ImageView, item.getMediaItemCoverPath()
        )
    }

    override fun setChecked(selected: Boolean) {
        (findCachedView(R.id.viewCheckbox) as android.widget.CheckBox).isChecked = selected
    }

    override fun setDownloaded(downloaded: Boolean) {
        (findCachedView(R.id.viewDownloadedIcon) as android.widget.ImageView).visibility =
            if (downloaded) android.view.View.VISIBLE else android.view.View.GONE
    }

    /**
     * 在 [Activity.onDestroy] 时可调用, 做清理工作, 以避免将不必要的 [Activity] 引用维持住
     */
    override fun clearViewCache() {
        // This class keeps its own cache in itemViewCache; these overrides never touch the parent's
        // cache.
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
     * Initialized after the init block in declaration order, so calling findCachedView from init
     * would hit a still-null map; only non-null views are stored, so an absent id repeats
     * findViewById on every lookup.
     */
    private var itemViewCache: MutableMap<Int, View?> = mutableMapOf<Int, View?>()
}
