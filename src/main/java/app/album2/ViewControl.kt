/*
 * Lets a page event switch selection mode, run actions, read the selected count, reload and enable
 * the page.
 */
package app.album2

interface ViewControl {

    /**
     * 显示加载中
     *
     */
    fun setSelectionMode(enabled: Boolean)

    /**
     * 设置当前数据是第几页
     *
     */
    fun performAction(action: Int)
    fun getSelectedCount(): Int

    /**
     * 重新发起请求加载
     *
     */
    fun reload()


    fun setEnabled(enable: Boolean)
}
