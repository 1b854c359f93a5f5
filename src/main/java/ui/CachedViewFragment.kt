package ui

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

/**
 * 缓存View的基类Fragment
 *
 */
abstract class CachedViewFragment: Fragment() {

    /**
     * 布局资源Id
     */
    abstract fun getLayoutResId(): Int

    /**
     * 内容区的Toolbar
     */
    abstract fun getPrimaryToolbar(): Toolbar

    /**
     * 列表工具栏
     */
    abstract fun getSecondaryToolbar(): Toolbar
}
