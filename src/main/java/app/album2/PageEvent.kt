/*
 * Extends the adapter selection listener so album pages can hand over their ViewControl.
 */
package app.album2

import app.album.adapter.SelectableAdapter
import cn.renvofen.caeuicore.album.MediaItem

/**
 * 相册Fragment的交互事件
 *
 */
interface PageEvent : SelectableAdapter.SelectionListener<MediaItem> {

    fun setViewControl(control: ViewControl)
}
