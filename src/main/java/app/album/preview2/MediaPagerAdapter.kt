/*
 * Feeds a fragment ViewPager with one preview page per media item. It picks a video or image
 * fragment by item type and passes each one the item's media path and the shared presenter. It
 * works on a private copy of the list, so removing an item by path shrinks the pager without
 * changing the caller's list. The forced POSITION_NONE makes the pager rebuild its pages after
 * every removal.
 */
package app.album.preview2

import android.util.Log
import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import cn.renvofen.caeuicore.album.MediaItem
import app.album2.DownloadDelegate

// 1：只让当前页面进入 resumed 状态
class MediaPagerAdapter(fragmentManage: androidx.fragment.app.FragmentManager, private  val delegate: DownloadDelegate, items: List<MediaItem>, private val pageId: Int, private val presenter: BasePreviewFragment.PreviewPresenter) :
    FragmentStatePagerAdapter(fragmentManage, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val items: List<MediaItem> = items
    private val fragments= SparseArray<BasePreviewFragment>(items.size)
    // 当前数据（可被移除项）
    private val currentItems = mutableListOf<MediaItem>()

    init {
        currentItems.addAll(items)
    }

    override fun getItemPosition(obj: Any): Int {
        // Because every page reports itself as gone, notifyDataSetChanged drops and recreates the
        // fragments, so the pages after a removed item line up with their new positions.
        return POSITION_NONE // 返回 POSITION_NONE，这样才能动态更新。
    }

    override fun getCount(): Int {
        return currentItems.size
    }

    override fun getItem(position: Int): Fragment {

        return if(currentItems[position].isMediaItemVideo()) {
            VideoPreviewFragment(currentItems[position].getMediaItemPath(), presenter)
        }else{
            ImagePreviewFragment(currentItems[position].getMediaItemPath(), presenter)
        }


    }

    fun getItemAt(position: Int): MediaItem {
        return currentItems[position]
    }


    // 根据 path 删除并刷新
    fun removeItemByPath(path: String) {
        // Matches either the local path or the remote URL and keeps the last match. With
        // duplicates, only that one entry is removed, and a miss (-1) leaves the pager untouched.
        val idx = currentItems.indexOfLast {
            if(it.getMediaItemPath()==path || it.getMediaItemUrl()==path){
                true
            }else{
                false
            }
        }
        if (idx != -1) {
            currentItems.removeAt(idx)
            notifyDataSetChanged()
        }
        Log.d("123->", "PageMediaPreviewFragmentAdapter remove  index=$idx")
    }
}
