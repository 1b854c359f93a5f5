/*
 * Groups media items by calendar day. Two neighbouring items fall into different groups when their
 * times format to different yyyy/MM/dd strings, and each group gets a GroupItem header titled with
 * that string. Header rows use GroupItemView, while subclasses supply the item rows.
 * removeItemsByPath deletes matching items and then refreshes the whole list.
 */
package app.album.adapter

import android.view.ViewGroup
import app.album.BaseViewHolder
import cn.renvofen.caeuicore.album.GroupItem
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.caeuicore.album.widget.GroupItemView
import java.text.SimpleDateFormat

abstract class DateGroupAdapter<VH: BaseViewHolder>(event: SelectableAdapter.SelectionListener<MediaItem>) :
    SelectableAdapter<MediaItem, VH>(event) {

    val dateFormat = SimpleDateFormat("yyyy/MM/dd")

    override fun getGroupTitle(item: MediaItem): String {
        return dateFormat.format(item.mediaItemTime)
    }

    override fun isNewGroup(item: MediaItem, preItem: MediaItem): Boolean {
        return dateFormat.format(item.mediaItemTime) != dateFormat.format(preItem.mediaItemTime)
    }

    override fun isHeader(item: MediaItem?): Boolean {
        return item is GroupItem
    }

    override fun createHeader(item: MediaItem): MediaItem {
        return GroupItem(dateFormat.format(item.mediaItemTime))
    }

    override fun createHeaderViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(GroupItemView(parent.context))
    }

    fun removeItemsByPath(path: List<String>) {
        // For each path, only the first item with that mediaItemPath is removed, because the loop
        // breaks right after removeItem.
        for (path in path) {
            for ((index, item) in items.withIndex()) {
                if (item.mediaItemPath == path) {
                    removeItem(index)
                    break
                }
            }
        }
        notifyDataSetChanged()
    }
}
