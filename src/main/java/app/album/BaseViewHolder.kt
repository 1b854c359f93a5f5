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
    /**
     * Despite its name, this forwards to setChecked2 and changes the checked state. setEditMode2
     * toggles edit mode.
     */
    fun setEditMode(isEditMode: Boolean) {
        actions.setChecked2(isEditMode)
    }
    fun setEditMode2(isEditMode: Boolean) {
        actions.setEditMode(isEditMode)
    }

    /**
     * Data is passed through unchecked, so it must match what the view's bindData expects.
     */
    fun bind(data: Any) {
        actions.bindData(data)
    }
}
