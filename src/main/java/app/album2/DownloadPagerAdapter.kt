/*
 * Provides tabs for downloadable albums: titles and the page count come from TabPagerAdapter,
 * while each page is a remote album page.
 */
package app.album2

import album.page.RemoteAlbumPageFragment
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

open class DownloadPagerAdapter(
    fragment: Fragment, @StringRes title: IntArray,
    private val delegate: DownloadDelegate,
    private val event: PageEvent
) : TabPagerAdapter(
    fragment,
    title,
    delegate,
    event
) {

    /**
     * Replaces the parent's local page with a remote album page that gets the download delegate,
     * so it can check and download files.
     */
    override fun getItem(position: Int): Fragment {
        return RemoteAlbumPageFragment(delegate, title[position], event)
    }
}
