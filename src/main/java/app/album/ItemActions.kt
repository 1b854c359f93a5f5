/*
 * Interface for item views that get bound to data and toggle checked and edit states.
 */
package app.album

interface ItemActions<D> {
    fun setChecked(isChecked: Boolean)       // 用于勾选状态修改
    fun setEditMode(isEditModel: Boolean)    // 用于编辑模式切换
    fun bindData(data: D)
}
