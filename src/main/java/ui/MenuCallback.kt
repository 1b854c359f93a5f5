package ui

import android.view.MenuItem
import androidx.annotation.MenuRes

/**
 * Toolbar菜单选项点击回调
 */
interface MenuCallback {
    /**
     * 获取Toolbar的菜单资源Id
     */
    @MenuRes
    fun getMenuResId(): Int

    /**
     * 菜单项单击回调
     */
    fun onMenuItemClick(menuItem: MenuItem)
}
