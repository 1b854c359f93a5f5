package app.pages

import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Replaces the fragment in containerId whenever a bottom navigation item is chosen.
 * fragmentFactory maps a menu item id to the fragment to show.
 */
class NavigationSwitcher(
    private val fragmentManager: FragmentManager,
    private val containerId: Int,
    private val fragmentFactory: (selectedItemId: Int) -> Fragment
) {

    fun bindNavigation(navigationView: BottomNavigationView, defaultItemId: Int) {
        // The starting page is shown directly; the listener handles later selections.
        showFragment(itemId = defaultItemId)
        navigationView.setOnNavigationItemSelectedListener { onNavigationItemSelected(it) }
    }

    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        showFragment(itemId = item.itemId)
        // Returning true marks the tapped item as selected.
        return true
    }

    fun showFragment(itemId: Int){
        val fragment: Fragment = fragmentFactory(itemId)
        fragmentManager.beginTransaction()
            .replace(containerId, fragment)
            .commit()
    }
}
