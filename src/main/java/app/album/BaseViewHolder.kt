package app.album

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 基础 ViewHolder：使 RecyclerView 适配器能够处理绑定和编辑模式设置
 * actions 由 itemView 强制转换得到
 */
open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    // itemView 必须实现 ItemActions
    val actions: ItemActions<Any> = itemView as ItemActions<Any>
    fun setChecked(isChecked: Boolean) {
        actions.setChecked(isChecked)
    }
    fun setEditMode(isEditMode: Boolean) {
        actions.setEditMode(isEditMode)
    }

    /**
     * Data is passed through unchecked, so it must match what the view's bindData expects.
     */
    fun bind(data: Any) {
        actions.bindData(data)
    }
}
