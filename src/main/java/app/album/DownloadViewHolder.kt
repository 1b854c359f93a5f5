package app.album

import android.view.View

/**
 * 可下载 ViewHolder：特别用于处理显示下载状态的项目
 * downloadView 由 itemView 强制转换得到
 */
open class DownloadViewHolder(itemView: View) : BaseViewHolder(itemView) {
    // itemView 必须实现 DownloadableView
    val downloadView: DownloadableView<Any> = itemView as DownloadableView<Any>
    /**
     * Throws ClassCastException at construction unless itemView implements DownloadableView.
     */
    fun updateDownloaded(isDownloaded: Boolean) {
        downloadView.setDownloaded(isDownloaded)
    }
}
