package ui

import androidx.fragment.app.Fragment
import app.album2.DownloadDelegate
import app.album2.DownloadPagerAdapter
import app.album2.PageEvent

class TabPagerAdapter(
    fragment: Fragment,
    title: IntArray,
    private val delegate4: DownloadDelegate,
    private val event3: PageEvent
) : DownloadPagerAdapter(fragment, title, delegate4, event3) {
    override fun getItem(position: Int): Fragment {
        // Each page's title value is also passed as that page's id.
        return CameraPreviewFragment(delegate4, title[position], event3)
    }

}
