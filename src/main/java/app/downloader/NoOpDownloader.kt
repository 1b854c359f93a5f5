/*
 * A downloader whose hooks do nothing, so paths are still tracked and cancels still report
 * completion.
 */
package app.downloader

class NoOpDownloader : AbstractDownloader() {

    override fun startDownload(path: String, fileName: String) {
    }

    override fun cancelDownload(path: String) {
    }

    override fun stopTransfers() {
    }
}
