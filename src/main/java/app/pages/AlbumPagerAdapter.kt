package app.pages

import androidx.fragment.app.Fragment
import app.album2.FileDelegate
import app.album2.PageEvent
import app.album2.TabPagerAdapter

class AlbumPagerAdapter(
    fragment: Fragment,
    title: IntArray,
    private val albumDelegate: FileDelegate,
    private val albumEvent: PageEvent
) : TabPagerAdapter(fragment, title, albumDelegate, albumEvent) {
    override fun getItem(position: Int): Fragment {
        // title[position] is a string resource id and becomes the page's pageId.
        // AlbumPreviewFragment.onResume compares it with cam_title_movie and cam_title_emr.
        return AlbumPreviewFragment(albumDelegate, title[position], albumEvent)
    }
}
