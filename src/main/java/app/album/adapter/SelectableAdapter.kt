/*
 * Adds multi-select to a grouped RecyclerView adapter. A SelectionTracker over items records
 * selected adapter positions, and selectionMode decides whether a click toggles selection or is
 * reported through onItemClick. Selection changes rebind rows with the optSelect payload, which
 * refreshes only the checked and edit-mode state. The RecyclerView is kept on attach so that
 * clicks can be mapped back to positions.
 */
package app.album.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.album.BaseViewHolder
import app.album.GroupAdapter
import app.core.SelectionTracker

abstract class SelectableAdapter<D, VH: BaseViewHolder>(event: SelectionListener<D>): GroupAdapter<D, BaseViewHolder>() {

    interface SelectionListener<D> {
        fun onModeChanged(mode: Int)

        fun onItemClick(index: Int, item: D)
    }

    /**
     * Indexed by adapter position here, so header rows count toward positions.
     */
    val selectionState = SelectionTracker<D>(items)
    val selectPayload = "optSelect"
    val listener = event
    private var selectionMode = false

    private var recyclerView: RecyclerView? = null

    fun clearSelection() {
        selectionState.deselectAll()
        notifyItemRangeChanged(0, itemCount, selectPayload)
    }

    fun getSelectedCount(): Int {
        return selectionState.getSelectedCount()
    }

    fun setItemSelected(position: Int, selected: Boolean) {
        selectionState.setSelected(position, selected)
        notifyItemChanged(position, selectPayload)
    }

    fun setSelectionMode(enable: Boolean) {
        this.selectionMode = enable
        // Turning selection mode off also drops the current selection, while turning it on keeps
        // it.
        if (!enable) {
            selectionState.clearSelection()
        }
        notifyItemRangeChanged(0, itemCount, selectPayload)
    }

    fun selectAll() {
        selectionState.selectAll()
        notifyItemRangeChanged(0, itemCount, selectPayload)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    fun getNonGroupItems(): List<D> {
        return items.filterNot { it.isHeaderItem() }
    }

    /**
     * Converts an adapter position into an index among non-header items by subtracting the headers
     * that come before it. For example, with items [header, a, b, header, c], position 4 gives 4 -
     * 2 = 2, which is the index of c in getNonGroupItems.
     */
    fun getDataIndex(position: Int): Int {
        var index = 0
        var num = 0
        for (item in items) {
            if (index >= position) {
                break
            }
            if(item.isHeaderItem()) {
                num++
            }
            index++
        }
        return position - num
    }

    fun getSelectedItems(): List<D> {
        return selectionState.getSelectedItems()
    }

    abstract fun bindItem(holder: VH, position: Int, item: D, payload: String)

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item!!)
        // 是否选中
        holder.setChecked(selectionState.isSelected(position))
        // 是否处于多选模式
        holder.setEditMode(selectionMode)
        // Header rows skip bindItem, so the VH cast is only applied to item rows.
        if (getItemViewType(position) != headerViewType) {
            bindItem(holder as VH, position, item, "")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any payload other than optSelect, such as "downloaded", is passed to bindItem for
        // non-header rows.
        if (payloads.isNotEmpty()) {
            for (payload in payloads) {
                val p = payload.toString()
                if (p == selectPayload) {
                    holder.setChecked(selectionState.isSelected(position))
                    // 是否处于多选模式
                    holder.setEditMode(selectionMode)
                    continue
                }
                if (getItemViewType(position) != headerViewType) {
                    bindItem(holder as VH, position, items[position], p)
                }
            }
        } else {
            // An empty payload list means a full rebind, which is delegated to the superclass.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val viewHolder = super.onCreateViewHolder(parent, viewType)
        // Only item rows get the click listener, so headers never react to clicks here.
        if (viewType != headerViewType) {
            viewHolder.itemView.setOnClickListener(clickListener)
        }
        return viewHolder
    }

    val clickListener = View.OnClickListener { handleItemClick(it) }

    private fun handleItemClick(view: View) {
        // Clicks that arrive before the adapter is attached are ignored, because recyclerView is
        // still null.
        recyclerView?.let {
            val itemPosition = it.getChildAdapterPosition(view)
            if (selectionMode) {
                setItemSelected(itemPosition, !selectionState.isSelected(itemPosition))
                // onModeChanged receives the current selected count after each toggle.
                listener.onModeChanged(selectionState.getSelectedCount())
            } else {
                // Reports the index among non-header items together with the clicked item itself.
                listener.onItemClick(getDataIndex(itemPosition), items[itemPosition])
            }
        }
    }
}
