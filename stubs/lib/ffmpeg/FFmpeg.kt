/*
 * Stand-in for the FFmpeg wrapper library (package ffmpeg: FFmpegAsyncTask, FFmpegCallback,
 * FFmpegCommands), only the members the app calls. The wrapper runs FFmpeg inside the app; this
 * one hands each command on to Debian's `ffmpeg` program and reports start, progress, success,
 * failure or cancel the same way, from a background thread.
 */
package ffmpeg

import kotlin.concurrent.thread

interface FFmpegCallback {
    fun onFFmpegStart()

    fun onFFmpegSucceed(executeOutput: String?)

    fun onFFmpegFailed(executeOutput: String?)

    /** Percent of the input done */
    fun onFFmpegProgress(progress: Int?)

    fun onFFmpegCancel()
}

/** Commands are FFmpeg's arguments, without the program name */
object FFmpegCommands {

    /** Copies the streams of a TS file into an MP4 container */
    fun convertToMp4(srcPath: String, targetPath: String): Array<String> {
        return arrayOf("-y", "-i", srcPath, "-c", "copy", targetPath)
    }

    /** Copies a video to targetPath with its creation time set to time (yyyyMMdd'T'HHmmss.SSS'Z') */
    fun buildCommand(time: String, srcPath: String, targetPath: String): Array<String> {
        return arrayOf("-y", "-i", srcPath, "-c", "copy", "-metadata", "creation_time=$time", targetPath)
    }
}

/** Runs one command at a time; it can be reused for later commands */
class FFmpegAsyncTask {
    private var callback: FFmpegCallback? = null

    @Volatile
    private var process: Process? = null

    @Volatile
    private var cancelled = false

    fun setCallback(callback: FFmpegCallback?) {
        this.callback = callback
    }

    fun execute(command: Array<String>) {
        val listener = callback
        cancelled = false
        thread(name = "ffmpeg") { run(command, listener) }
    }

    /** Stops a running command, which then reports onFFmpegCancel; nothing happens when none runs */
    fun onCancel() {
        val running = process ?: return
        cancelled = true
        running.destroy()
    }

    private fun run(command: Array<String>, listener: FFmpegCallback?) {
        listener?.onFFmpegStart()
        val output = StringBuilder()
        val code = try {
            val started = ProcessBuilder(listOf("ffmpeg", "-nostdin", "-hide_banner") + command)
                .redirectErrorStream(true)
                .start()
            process = started
            readOutput(started, output, listener)
            started.waitFor()
        } catch (e: Exception) {
            output.append(e.toString())
            -1
        } finally {
            process = null
        }
        when {
            cancelled -> listener?.onFFmpegCancel()
            code == 0 -> listener?.onFFmpegSucceed(output.toString())
            else -> listener?.onFFmpegFailed(output.toString())
        }
    }

    /** FFmpeg writes its progress lines ending in \r: "Duration: 00:00:02.00" then "time=00:00:01.00" */
    private fun readOutput(started: Process, output: StringBuilder, listener: FFmpegCallback?) {
        var duration = 0L
        val line = StringBuilder()
        started.inputStream.bufferedReader().use { reader ->
            while (true) {
                val c = reader.read()
                if (c != '\r'.code && c != '\n'.code && c >= 0) {
                    line.append(c.toChar())
                    continue
                }
                output.append(line).append('\n')
                DURATION.find(line)?.let { duration = millis(it) }
                TIME.find(line)?.let {
                    if (duration > 0) listener?.onFFmpegProgress((millis(it) * 100 / duration).toInt().coerceIn(0, 100))
                }
                line.setLength(0)
                if (c < 0) break
            }
        }
    }

    private fun millis(match: MatchResult): Long {
        val (h, m, s) = match.destructured
        return ((h.toLong() * 60 + m.toLong()) * 60 * 1000) + (s.toDouble() * 1000).toLong()
    }

    private companion object {
        val DURATION = Regex("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
        val TIME = Regex("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)")
    }
}
