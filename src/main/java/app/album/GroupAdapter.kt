package app.album

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * 分组适配器抽象类
 * 用于管理可分组的数据列表，支持自动插入分组标题
 *
 * @param D 数据项类型
 * @param VH ViewHolder 类型，必须继承自 RecyclerView.ViewHolder
 */
abstract class GroupAdapter<D, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    /**
     * 数据列表，支持泛型类型
     */
    val items = mutableListOf<D>()

    /**
     * 头部视图类型常量
     */
    val headerViewType = 1

    /**
     * 判断指定位置的项是否为头部视图
     *
     * @param position 项的位置索引
     * @return 如果是头部视图返回 true，否则返回 false
     */
    fun isHeaderAt(position: Int): Boolean {
        // Throws for a position outside the list, because getItemViewType indexes items directly.
        return getItemViewType(position) == headerViewType
    }

    /**
     * 追加数据项到列表末尾
     * 会自动处理分组头部的插入
     *
     * @param items 要追加的数据项列表
     */
    fun appendItems(items: List<D>) {
        val itemCount = this.items.size
        val headerCount = insertGroupHeaders(items)
        // The range starts at the old size and covers the new data plus the headers added.
        // Example: 10 rows, then 3 items that start 1 new group, gives range (10, 4).
        notifyItemRangeInserted(itemCount, items.size + headerCount)
    }

    /**
     * 完全替换列表中的数据
     * 会清空现有数据并重新插入带分组头部的数据
     *
     * @param items 新的数据项列表
     */
    fun setItems(items: List<D>) {
        this.items.clear()
        insertGroupHeaders(items)
        notifyDataSetChanged()
    }

    /**
     * 插入分组头部到数据列表中
     * 根据分组规则自动在合适的位置插入分组标题
     *
     * @param items 要处理的数据项列表
     * @return 插入的头部数量
     */
    private fun insertGroupHeaders(items: List<D>): Int {
        // Empty input adds nothing and reports zero headers.
        if (items.isEmpty()) return 0

        var count = 0
        val first = items.first()  // 获取第一个数据项
        // An empty list always begins with a header, so the first row is never data.
        var last = if (this.items.isEmpty()) {
            // 如果当前列表为空，添加第一个头部和数据项
            getGroupTitle(first)
            this.items.add(createHeader(first))
            count++  // 计数器递增
            this.items.add(first)  // 添加数据项
            first
        } else {
            // 获取当前列表的最后一项
            val end = this.items.last()
            // A true result from isNewGroup starts a new group, so a header goes before first.
            if (isNewGroup(first, end)) {
                // 如果属于新分组，添加分组头部和数据项
                getGroupTitle(first)
                this.items.add(createHeader(first))
                count++
                this.items.add(first)
                first
            } else {
                this.items.add(first)
                first
            }
        }
        // 处理剩余的数据项
        if (items.size >= 2) {
            for (i in 1 until items.size) {
                val item = items[i]
                // Compared with the previously added item. A true result puts a header directly
                // before this item.
                if (isNewGroup(item, last)) {
                    // 如果是新分组，插入新的头部
                    count += 1
                    this.items.add(createHeader(item))
                }
                // 将当前数据项添加到列表
                this.items.add(item)
                last = item
            }
        }
        // Counts only inserted headers, not data items.
        return count
    }

    /**
     * 根据位置获取数据项
     * 如果指定位置是头部视图，则返回 null
     *
     * @param position 数据项的位置
     * @return 数据项或 null（如果是头部视图）
     */
    fun getItemAt(position: Int): D? {
        // Header rows give null. An out-of-range position throws.
        return items[position].takeIf { !it.isHeaderItem() }
    }

    /**
     * 获取列表中项的总数
     *
     * @return 列表中项的总数（包括头部项）
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * 根据位置获取视图类型
     * 用于区分头部视图和普通数据项视图
     *
     * @param position 项的位置索引
     * @return 视图类型标识符
     */
    override fun getItemViewType(position: Int): Int {
        // Data rows always use view type 0, and header rows use headerViewType (1).
        return if (items[position].isHeaderItem()) headerViewType else 0
    }

    /**
     * 判断当前数据是否为头部
     */
    fun D?.isHeaderItem(): Boolean = isHeader(this)

    /**
     * 创建 ViewHolder
     * 根据视图类型创建相应的 ViewHolder
     *
     * @param parent 父视图容器
     * @param viewType 视图类型
     * @return 创建的 ViewHolder 实例
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return if (viewType == headerViewType)
            createHeaderViewHolder(parent, viewType)
        else
            createItemViewHolder(parent, viewType)
    }

    /**
     * 移除指定位置的数据项
     * 会自动处理相关的分组头部
     *
     * @param i 要移除的数据项位置
     */
    fun removeItem(i: Int) {
        println("=========removeItem:${i} , ${items.size}")
        // Out-of-range indexes are ignored. Header rows are never removed directly, only as a side
        // effect of emptying their group.
        if (i >= items.size) return
        if (!items[i].isHeaderItem()) {
            items.removeAt(i)

            // If the removed item was the last row and a header is now at the end, that header has
            // no items left and is removed.
            if (items.isNotEmpty() && i == items.size) {
                if (items.getOrNull(i - 1).isHeaderItem()) items.removeAt(i - 1)
            }
            if (i >= items.size) return

            // Two headers next to each other mean the group at i - 1 is now empty, so its header
            // is dropped.
            if (i < items.size && items[i].isHeaderItem() && items[i - 1].isHeaderItem()) {
                items.removeAt(i - 1)
            } else if (i == items.size) {
                items.clear()
            }
        }
    }


    // 抽象方法，用于判断数据是否为头部
    abstract fun isHeader(data: D?): Boolean

    // 抽象方法，返回 true 时在 itemData 之前插入新的分组头部
    abstract fun isNewGroup(itemData: D, preItemData: D): Boolean

    // 抽象方法，用于获取数据的分组标题
    abstract fun getGroupTitle(data: D): String

    // 抽象方法，用于根据数据创建分组头部数据
    abstract fun createHeader(data: D): D

    /**
     * viewType is passed on as received: headerViewType here, and 0 for createItemViewHolder.
     */
    abstract fun createHeaderViewHolder(parent: ViewGroup, viewType: Int): VH
    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): VH

}
