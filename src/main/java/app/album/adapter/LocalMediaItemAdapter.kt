/*
 * Adapter for local media on a date-grouped list. Items are shown with LocalMediaItemView and need
 * no binding beyond what SelectableAdapter already does for every row.
 */
package app.album.adapter

import android.view.ViewGroup
import app.album.BaseViewHolder
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.widget.LocalMediaItemView

class LocalMediaItemAdapter(event: SelectableAdapter.SelectionListener<MediaItem>):
    DateGroupAdapter<BaseViewHolder>(event) {

    override fun bindItem(holder: BaseViewHolder, position: Int, item: MediaItem, payload: String) {}

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(LocalMediaItemView(parent.context))
    }
}
