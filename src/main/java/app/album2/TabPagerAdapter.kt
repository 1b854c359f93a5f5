/*
 * Builds one album page per string resource in title and labels each tab with that string. All
 * pages share one delegate and one event. Only the page being shown is resumed.
 */
package app.album2

import album.page.AlbumPageFragment
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

open class TabPagerAdapter(
    private val fragment: Fragment,
    @StringRes val title: IntArray,
    private val delegate: FileDelegate,
    private val event: PageEvent,
) : FragmentPagerAdapter(fragment.childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = title.size

    override fun getPageTitle(position: Int): CharSequence? {
        return fragment.getString(title[position])
    }

    /**
     * Subclasses override this to change the kind of page built for each tab.
     */
    override fun getItem(position: Int): Fragment {
        return AlbumPageFragment(
            delegate, title[position], event
        )
    }
}
