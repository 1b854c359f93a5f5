/*
 * Shows one album tab's media and opens items from it. Videos go to GpsVideoPlayerActivity for a
 * result, and other items open in an ItemPreviewFragment dialog. A deletion reported back by the
 * player is passed to onFilesDeleted so the page drops that file. On resume, the movie and emr
 * pages reload when the player's shared insertNewVideo flag is set.
 */
package app.pages

import android.content.Intent
import album.page.AlbumPageFragment
import app.album.preview2.ItemPreviewFragment
import app.album2.FileDelegate
import app.album2.PageEvent
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.gps.map.GpsVideoPlayerActivity
import cn.renvofen.kyt.R

class AlbumPreviewFragment(
    private val albumDelegate: FileDelegate,
    pageId: Int,
    event: PageEvent
) : AlbumPageFragment(albumDelegate, pageId, event) {
    /**
     * Time of the last accepted tap in milliseconds; starting at 0 lets the first tap through.
     */
    private var lastClickTime: Long = 0

    override fun onItemClick(position: Int, item: MediaItem) {
        // Taps within 1000 ms of the last accepted tap are dropped. For example, a tap at 5400
        // after one at 5000 is ignored, and a dropped tap does not move lastClickTime.
        if (System.currentTimeMillis() - lastClickTime < 1000) return
        lastClickTime = System.currentTimeMillis()

        event.onItemClick(position, item)
        if (item.isMediaItemVideo) {
            println("123-> hasGpsData before  time=${System.currentTimeMillis()}")
            println("123-> hasGpsData after  time=${System.currentTimeMillis()}")
            GpsVideoPlayerActivity.openForResult(
                this,
                item.mediaItemPath,
                item,
                R.string.case_ui_core_delete_file_tips,
                REQUEST_PREVIEW
            )
        } else {
            ItemPreviewFragment(albumDelegate, adapter.getNonGroupItems(), position, this).show(childFragmentManager, "preview")
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag before loadFirstPage means each set of the flag triggers one reload.
        if (GpsVideoPlayerActivity.insertNewVideo && (pageId == R.string.cam_title_movie || pageId == R.string.cam_title_emr)) {
            GpsVideoPlayerActivity.insertNewVideo = false
            loadFirstPage()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_DELETED reply to REQUEST_PREVIEW counts. A null intent or a missing
        // deletePath extra becomes an empty string and is ignored, and the one path fills both
        // lists.
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_DELETED) {
            val path = data?.getStringExtra("deletePath") ?: ""
            if (path.isNotEmpty()) {
                onFilesDeleted(listOf(path), listOf(path))
            }
        }
    }
    /**
     * The player's result is matched against these codes in onActivityResult.
     */
    companion object {
        const val REQUEST_PREVIEW = 321
        const val RESULT_DELETED = 123
    }
}
