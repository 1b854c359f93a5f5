/*
 * Shows a horizontal progress dialog for a batch of downloads run by an HttpDownloader behind a
 * DownloadFacade. start registers the dialog as listener, enqueues each DownloadInfo and shows it.
 * The callbacks then update the title with position and count and set the bar to the reported
 * percent. Each completion checks .bin and .csv files against the expected md5 and deletes any
 * that differ. When remaining reaches zero the dialog becomes cancelable and shows how many
 * failed. Dismissing cancels what is left, media-scans the good files and notifies the
 * CompletionListener once.
 */
package app.downloader

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.media.MediaScannerConnection
import android.widget.TextView
import app.album.MediaFileHelper
import app.album2.DownloadInfo
import app.download.md5
import m.mifan.acase.R
import java.io.File

class DownloadProgressDialog(
    context: Context,
    saveDirectory: File,
    private val saveGpsDirectory: File? = null,
    private val hasGpsData: Boolean = false,
) : ProgressDialog(context), DownloadListener {
    interface CompletionListener {
        fun onComplete()

        fun onFilesScanned(files: List<String>)
    }

    private val downloader = DownloadFacade()
    /**
     * Pairs of source url and local path, added only for downloads that were not cancelled, raised
     * no exception and passed the hash check.
     */
    private val completedFiles = mutableListOf<Pair<String, String>>()
    var listener: CompletionListener? = null
    private var cancelButton: TextView? = null
    private var isStarting = true

    /**
     * Expected md5 per source url, filled in start and read in onDownloadComplete.
     */
    var fileHashes = mutableMapOf<String, String>()

    init {
        downloader.setDelegate(
            HttpDownloader(
                saveDirectory,
                saveGpsDirectory,
                hasGpsData,
                MediaFileHelper.getGpsDirectory(),
                context
            )
        )

        setProgressStyle(STYLE_HORIZONTAL)
        setOnDismissListener { onDismiss(it) }
        setButton(DialogInterface.BUTTON_NEGATIVE, context.resources.getString(android.R.string.cancel)) { dialog, which ->
            onCancelClicked(dialog, which)
        }
    }

    private fun onDismiss(dialog: DialogInterface) {

        // Detached before cancelAll, so the cancel completions it posts never reach this dialog.
        downloader.removeListener(this)
        downloader.cancelAll()
        scanCompletedFiles()
        listener?.onComplete()
        // Cleared so that a later dismiss cannot call onComplete again.
        listener = null
    }

    private fun scanCompletedFiles() {
        if (completedFiles.isEmpty()) return
        // The scanner gets local paths, while onFilesScanned gets the source urls.
        val files = completedFiles.map { it.second }.toTypedArray()
        println("============scan:" + files.joinToString() + " " + listener)
        MediaScannerConnection.scanFile(context, files, null, null)
        listener?.onFilesScanned(completedFiles.map { it.first })
    }

    private fun onCancelClicked(dialog: DialogInterface, which: Int) {

    }

    fun resetDownloads() {
        downloader.reset()
    }

    fun start(paths: List<DownloadInfo>, event: CompletionListener) {

        this.listener = event
        isStarting = true
        completedFiles.clear()
        // Stays non-cancelable until the last completion arrives with remaining at 0.
        setCancelable(false)
        // Removing first keeps a repeated start from registering the dialog twice.
        downloader.removeListener(this)
        downloader.addListener(this)
        for (info in paths) {
            // A positive timestamp is put in front of the name with a "|" separator, e.g. 42 and
            // "a.jpg" give "42|a.jpg".
            if (info.timestamp > 0) {
                downloader.startDownload(
                    info.url,
                    info.timestamp.toString() + "|" + info.fileName
                )
            } else {
                downloader.startDownload(info.url, info.fileName)
            }
            fileHashes[info.url] = info.firmwareHash
        }
        setTitle(context.resources.getString(R.string.case_ui_core_downloader_title) + "...")
        show()
    }

    override fun show() {
        super.show()
        cancelButton = findViewById(android.R.id.button2)
        cancelButton?.setText(android.R.string.cancel)
    }

    override fun onDownloadStart(path: String, index: Int) {

        // pendingCount includes downloads that have already finished, e.g. index 0 with 3 pending
        // gives the suffix ":1/3".
        if (downloader.pendingCount <= 1) {
            setTitle(context.resources.getString(R.string.case_ui_core_downloader_title))
        } else {
            setTitle(context.resources.getString(R.string.case_ui_core_downloader_title) + ":" + (index + 1) + "/" + downloader.pendingCount)
        }
    }

    override fun onDownloadComplete(
        path: String,
        localPath: String,
        index: Int,
        cancelled: Boolean,
        exception: Exception?,
        remaining: Int,
    ) {
        println("======onDownloadComplete:" + path + " , " + localPath + "," + cancelled + " ," + exception)
        // Only .bin and .csv files are checked; a url with no entry in fileHashes compares null
        // with the digest and counts as a mismatch. A failed download has an empty localPath and
        // skips the check.
        val hashMismatch = (localPath.endsWith(".bin") || localPath.endsWith(".csv")) && fileHashes[path] != File(localPath).md5()
        if (hashMismatch) {
            File(localPath).delete()
        }
        if (remaining == 0) {
            // button2 is the negative button, so the Cancel label turns into OK once nothing is
            // outstanding.
            cancelButton?.setText(android.R.string.ok)
            setCancelable(true)
        }
        if (!cancelled && exception == null && !hashMismatch) {
            completedFiles.add(path to localPath)
        }
        println("======onDownloadComplete:  complete.size=" + completedFiles.size + " , downloader.count=" + downloader.pendingCount)
        if (remaining == 0) {
            // Success needs every pending path in completedFiles; e.g. 3 pending and 2 completed
            // gives "1" followed by the localized "failed".
            if (completedFiles.size == downloader.pendingCount) {
                setTitle(context.resources.getString(R.string.case_ui_core_downloader_complete_title))
            } else {
                val msg =
                    (downloader.pendingCount - completedFiles.size).toString() + getLocalizedString(
                        "failed"
                    )
                setTitle(context.resources.getString(R.string.case_ui_core_downloader_complete_title) + ":" + msg)
            }
        }
    }

    /**
     * Looks up a string resource by name in the app package and falls back to the key itself when
     * the lookup or getString fails; an empty key gives an empty string.
     */
    fun getLocalizedString(key: String): String {
        if (key.isEmpty()) return ""
        val resId = context.resources.getIdentifier(
            key, "string", context.applicationContext.packageName
        )
        return if (resId != -1) {
            try {
                context.resources.getString(resId)
            } catch (e: Exception) {
                key
            }
        } else {
            key
        }
    }

    override fun onDownloadProgress(
        path: String,
        index: Int,
        downloaded: Long,
        total: Long,
        percent: Int,
    ) {
        // The percent maps straight onto the bar, whose default range is 0 to 100.
        progress = percent
    }

}
