/*
 * Supplies ViewPager2 with one preview fragment per media item, taken from a mutable copy of the
 * given list. Each page prefers a file found in the MediaFileHelper root. If there is none, it
 * falls back to the item's media path for a video or its cover path for an image. Page ids come
 * from the identity of each item object, and containsItem checks them against the current list.
 * After removeItemByPath, the adapter can therefore drop the removed page's saved fragment instead
 * of reusing it at the shifted position.
 */
package app.album.preview2

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.album.MediaFileHelper
import cn.renvofen.caeuicore.album.MediaItem

class MediaStateAdapter(
    fragmentActivity: FragmentActivity,
    items: List<MediaItem>,
    private val presenter: BasePreviewFragment.PreviewPresenter
) : FragmentStateAdapter(fragmentActivity) {
    private val items: List<MediaItem> = items
    private val fragments = mutableListOf<BasePreviewFragment>()

    // 当前数据（可被移除项）
    private val currentItems = mutableListOf<MediaItem>()

    init {
        currentItems.addAll(items)
    }

    override fun createFragment(position: Int): Fragment {

        return if (currentItems[position].isMediaItemVideo()) {
            if(MediaFileHelper.existsInRoot(currentItems[position].getMediaItemFileName())){
              val rootPath =  MediaFileHelper.getRootFilePath(currentItems[position].getMediaItemFileName())
                VideoPreviewFragment(rootPath, presenter)
            }else {
                VideoPreviewFragment(currentItems[position].getMediaItemPath(), presenter)
            }
        } else {
           if(MediaFileHelper.existsInRoot(currentItems[position].getMediaItemFileName())){
               val rootPath =  MediaFileHelper.getRootFilePath(currentItems[position].getMediaItemFileName())
               ImagePreviewFragment(rootPath, presenter)
           }else{
               ImagePreviewFragment(currentItems[position].getMediaItemCoverPath(), presenter)
           }
        }

    }

    override fun getItemCount(): Int = currentItems.size

    // Pages are keyed by their item, so removing one does not leave its fragment on another.
    override fun getItemId(position: Int): Long = System.identityHashCode(currentItems[position]).toLong()

    /**
     * Scans the current items on each call. An id whose item has been removed returns false, which
     * lets the adapter discard that page's fragment.
     */
    override fun containsItem(itemId: Long): Boolean = currentItems.any { System.identityHashCode(it).toLong() == itemId }

    /**
     * 根据位置获取 Fragment
     */
    fun getFragmentAt(position: Int): BasePreviewFragment? {
        // 确保位置在有效范围内
        if (position < 0 || position >= fragments.size ) {
            return null
        }

        return fragments[position]
    }


    // 根据 path 删除并刷新
    fun removeItemByPath(path: String) {
        // Compares only the media path, unlike the URL match in MediaPagerAdapter. The last match
        // is removed, and -1 skips both the removal and the refresh.
        val idx = currentItems.indexOfLast {
            it.getMediaItemPath() == path
        }
        if (idx != -1) {
            currentItems.removeAt(idx)
            if (idx < fragments.size) {
                fragments.removeAt(idx)
            }
            // 通知适配器更新数据
            notifyDataSetChanged()
        }
        Log.d("123->", "PageMediaPreviewFragmentAdapter remove  index=$idx")
    }


}
