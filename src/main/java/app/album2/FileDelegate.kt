package app.album2

import cn.renvofen.caeuicore.album.MediaItem

interface FileDelegate {

    /**
     * 加载相册文件列表
     *
     * @param pageId    相册的分类id
     * @param pageIndex 分页加载时加载的是第几页
     */
    fun loadAlbum(pageId: Int, pageIndex: Int, listener: ResultListener)

    /**
     * 删除文件
     *
     * @param paths 为需要删除的文件或目录
     */
    fun delete(paths: List<String>, listener: ResultListener)

    /**
     * Like delete, but takes media items. Results come back through listener.
     */
    fun deleteItems(items: List<MediaItem>, listener: ResultListener)

    /**
     * 读取完/删除文件之后的回调
     *
     */
    interface ResultListener {

        // pageIndex is the loaded page as passed to loadAlbum; page 0 starts the list afresh.
        fun onAlbumLoaded(files: List<MediaItem>, pageIndex: Int)

        /**
         * 删除文件之后的回调
         *
         * @param paths       为需要删除的文件或目录
         * @param deleteFiles 为已经删除的文件
         */
        fun onFilesDeleted(paths: List<String>, deleteFiles: List<String>)
    }
}
