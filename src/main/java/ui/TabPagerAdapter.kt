/*
 * Pager adapter that builds a CameraPreviewFragment for each tab, sharing one download delegate
 * and page event.
 */
package ui

import androidx.fragment.app.Fragment
import app.album2.DownloadDelegate
import app.album2.DownloadPagerAdapter
import app.album2.PageEvent

class TabPagerAdapter(
    fragment: Fragment,
    title: IntArray,
    private val downloadDelegate: DownloadDelegate,
    private val pageEvent: PageEvent
) : DownloadPagerAdapter(fragment, title, downloadDelegate, pageEvent) {
    override fun getItem(position: Int): Fragment {
        // The title entry at this position is passed as the page id.
        return CameraPreviewFragment(downloadDelegate, title[position], pageEvent)
    }

}
