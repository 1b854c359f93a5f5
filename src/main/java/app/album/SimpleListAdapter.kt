package app.album

import androidx.recyclerview.widget.RecyclerView

/**
 * 简单列表适配器抽象类
 * 提供列表数据管理的基础功能，包括添加、删除、替换数据项等操作
 *
 * @param D 数据项类型
 * @param VH ViewHolder 类型，必须继承自 RecyclerView.ViewHolder
 */
abstract class SimpleListAdapter<D, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    /**
     * 数据列表，使用可变列表存储数据项
     */
    val items = mutableListOf<D>()

    /**
     * 添加数据项到列表末尾
     *
     * @param items 要添加的数据项列表
     */
    open fun addItems(items: List<D>) {
        // Read the size before appending, because it is the first inserted position. Example: 5
        // items plus 3 gives range (5, 3).
        val position = this.items.size
        this.items += items
        notifyItemRangeInserted(position, items.size)
    }

    /**
     * 移除指定位置的数据项
     *
     * @param i 要移除数据项的索引位置
     */
    open fun removeItemAt(i: Int) {
        // An index outside the list throws before anything is notified.
        items.removeAt(i)
        notifyItemRemoved(i)
    }

    /**
     * 完全替换列表中的所有数据项
     *
     * @param items 新的数据项列表
     */
    open fun replaceItems(items: List<D>) {
        val removed = this.items.size
        this.items.clear()
        notifyItemRangeRemoved(0, removed)
        this.items.addAll(items)
        notifyItemRangeInserted(0, items.size)
    }
}
