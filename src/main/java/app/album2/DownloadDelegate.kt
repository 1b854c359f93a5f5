package app.album2

/**
 * Adds remote downloading to the local file operations of FileDelegate.
 */
interface DownloadDelegate : FileDelegate {

    /**
     * Looked up by file name and page id together, so the same name in two categories is tracked
     * separately.
     */
    fun isDownloaded(fileName: String, pageId: Int): Boolean

    /**
     * Uses the same file name and page id key as isDownloaded.
     */
    fun getLocalPath(fileName: String, pageId: Int): String

    /**
     * 下载远程文件
     *
     * @param infos    待下载的文件信息
     * @param oldInfos 已经下载过的文件信息
     */
    fun download(
        infos: List<DownloadInfo>, oldInfos: List<DownloadInfo>, pageId: Int,
        listener: DownloadListener
    )

    /**
     * 下载远程文件的回调结果
     *
     */
    interface DownloadListener : FileDelegate.ResultListener {

        /**
         * 下载文件之后的回调
         *
         * @param selectedValues 下载结果是从服务器获取的远程文件路径
         * @param downloadedPaths  下载结果中，已经下载到本地的文件路径
         */
        fun onDownloadFinished(selectedValues: List<String>, downloadedPaths: List<String>)
    }
}
