/*
 * Abstract album screen with two toolbars. The first is the action bar and shows an up arrow. The
 * second shows a menu supplied by the subclass's MenuCallback; its navigation icon hides it, and
 * showToolbar2 makes it visible again.
 */
package cn.renvofen.kyt.ui.album

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import cn.renvofen.kyt.R
import cn.renvofen.kyt.ui.BaseActivity
import ui.MenuCallback

abstract class AlbumActivity : BaseActivity() {

    /**
     * Called once in onCreate, after the layout is set, to provide the second toolbar's menu
     * resource and its click handling.
     */
    abstract fun createMenuHandler(): MenuCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album)
        setSupportActionBar(findViewById(R.id.viewToolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // The listener is empty, so tapping the up arrow does nothing.
        findViewById<Toolbar>(R.id.viewToolbar).setNavigationOnClickListener {
        }
        val menuHandler = createMenuHandler()
        findViewById<Toolbar>(R.id.viewToolbar2).setOnMenuItemClickListener {
            menuHandler.onMenuItemClick(it)
            // Every menu click is reported as handled, whatever the callback does with it.
            true
        }
        findViewById<Toolbar>(R.id.viewToolbar2).inflateMenu(menuHandler.getMenuResId())
        findViewById<Toolbar>(R.id.viewToolbar2).setNavigationOnClickListener {
            hideToolbar2()
        }
    }

    fun hideToolbar2(){
        findViewById<Toolbar>(R.id.viewToolbar2).visibility = View.GONE
    }

    fun showToolbar2(){
        findViewById<Toolbar>(R.id.viewToolbar2).visibility = View.VISIBLE
    }

}
