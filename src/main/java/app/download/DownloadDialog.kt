/*
 * A modal progress dialog that runs a batch of downloads through its own DownloadFacade with an
 * HttpDownloader writing into saveDirectory. startDownload registers the dialog as the facade's
 * listener, queues every item, resets the progress view and shows the dialog. The DownloadListener
 * callbacks then update the bar and the status text, and collect each successful (path, local
 * path) pair. The dialog can be dismissed only after a completion arrives with remaining 0.
 * Dismissing it detaches it from the facade, cancels the remaining downloads and passes the
 * collected local files to the media scanner. It then notifies the ScanListener and resets the
 * facade.
 */
package app.download

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.downloader.DownloadFacade
import app.downloader.DownloadListener
import app.downloader.HttpDownloader
import java.io.File
import m.mifan.acase.R

class DownloadDialog(context: Context, saveDirectory: File, themeId: Int = 0) :
    AlertDialog(context, themeId), DownloadListener {
    val downloader = DownloadFacade()  // 下载工具的独立实例
    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    /**
     * Each pair is the path given to onDownloadComplete and its local file; it is cleared at every
     * startDownload.
     */
    private val results = mutableListOf<Pair<String, String>>()  // 可变列表以添加结果
    private var running = false
    /**
     * Set by startDownload or setListener, and cleared on dismiss right after onComplete, so
     * reusing the dialog needs a new listener.
     */
    private var listener: ScanListener? = null

    init {
        // The delegate is set before any download can start, because startDownload relies on it.
        downloader.setDelegate(HttpDownloader(saveDirectory, context = context))
        // Order on dismiss: the dialog stops listening, remaining downloads are cancelled,
        // whatever completed so far is scanned and reported, then onComplete fires and the facade
        // is reset.
        setOnDismissListener {
            downloader.removeListener(this@DownloadDialog)
            downloader.cancelAll()  // 取消所有下载
            scanFiles()  // 关闭时扫描文件
            listener?.onComplete()
            listener=null
            release()
        }

        // 初始化视图
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_upload, null)
        progressBar = view.findViewById(R.id.viewProgressBar)
        statusText = view.findViewById(R.id.viewText)
        this.setView(view)
        setCanceledOnTouchOutside(false)
        // Set back to cancelable only when a completion arrives with remaining 0.
        setCancelable(false)
        window?.setGravity(Gravity.CENTER)
        // A transparent window background leaves only the inflated layout visible.
        window?.setBackgroundDrawable(
            ColorDrawable(
                context.applicationContext.resources.getColor(
                    android.R.color.transparent
                )
            )
        )
        running = true
    }


    private fun scanFiles() {
        // With no successful downloads, no scan is requested and onScanned is not called.
        if (results.isEmpty()) {
            return
        }
        val files = results.map { it.second }.toTypedArray()
        println("============scan:${files.joinToString()} ${this@DownloadDialog.listener}")
        // The scanner gets the local file paths, with null MIME types and no completion callback;
        // onScanned receives the other half of each pair.
        MediaScannerConnection.scanFile(context, files, null, null)
        listener?.onScanned(results.map { it.first })
    }

    fun setListener(listener: ScanListener?) {
        this.listener = listener
    }

    fun getListener(): ScanListener? {
        return listener
    }

    /**
     * startDownload is the entry point; all callback handling depends on the registration it
     * performs.
     */
    @SuppressLint("SetTextI18n")
    fun startDownload(paths: List<DownloadItem>, event: ScanListener) {
        listener = event
        running = true
        results.clear()
        // 设置为不可取消状态
        setCancelable(false)
        // Removing before adding keeps repeated startDownload calls from registering the dialog
        // twice. Adding it before the downloads start lets early callbacks reach it.
        downloader.removeListener(this@DownloadDialog)
        downloader.addListener(this@DownloadDialog)
        // 启动所有外部传入的下载任务
        paths.forEach { path ->
            downloader.startDownload(path.url, path.fileName)
        }
        progressBar.progress = 0
        statusText.text = "${context.resources.getString(R.string.case_ui_core_downloader_title)}..."
        show()
    }

    @SuppressLint("SetTextI18n")
    override fun onDownloadStart(path: String, index: Int) {
        // index+1 gives a 1-based position. For example, index 0 with 3 pending shows "(1/3)".
        statusText.text = "${context.resources.getString(R.string.case_ui_core_downloader_title)}... (${index+1}/${downloader.pendingCount})"
    }

    /**
     * Called once per item with its outcome.
     */
    @SuppressLint("SetTextI18n")
    override fun onDownloadComplete(path: String, localPath: String, index: Int, cancelled: Boolean, e: Exception?, remaining: Int) {
        println("======onDownloadComplete:${path} , ${localPath},${cancelled} ,${e}")
        // Only the callback with remaining 0 changes the text and lets the user dismiss the dialog.
        if (remaining == 0) {
            // The final count uses the facade's pendingCount at that moment.
            statusText.text =
                "${context.resources.getString(R.string.case_ui_core_downloader_complete_title)}... (${index + 1}/${downloader.pendingCount})"
            setCancelable(true)
        }

        // Cancelled or failed items are left out, so they are never scanned or reported.
        if (!cancelled && e == null) {
            results.add(path to localPath)
        }
    }

    override fun onDownloadProgress(path: String, index: Int, downloaded: Long, total: Long, percent: Int) {
        // The percent is written straight to the bar, replacing the previous value whichever item
        // it belongs to.
        progressBar.progress = percent
    }

    override fun show() {
        super.show()
    }

    /**
     * Called from the dismiss listener after cancelAll.
     */
    fun release() {
        downloader.reset()
    }


    // 下载项（外部只需提供 url 和 fileName）
    class DownloadItem(val url: String, val fileName: String)

    /**
     * onScanned is called only when at least one download succeeded, and always before onComplete.
     */
    interface ScanListener {
        fun onScanned(paths: List<String>)
        fun onComplete()
    }

}
