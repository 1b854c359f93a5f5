/*
 * Gives the album grid three columns and asks the adapter, position by position, whether a row is
 * a header that spans the full width.
 */
package cn.renvofen.caeuicore.album

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import app.album.GroupAdapter

/**
 * 相册网格：每行 3 格，分组标题行占满一行
 */
class AlbumGridlayoutManager(context: Context, private val adapter: GroupAdapter<*, *>) :
    GridLayoutManager(context, SPAN_COUNT) {

    init {
        spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (adapter.isHeaderAt(position)) SPAN_COUNT else 1
        }
    }

    companion object {
        const val SPAN_COUNT = 3
    }
}
