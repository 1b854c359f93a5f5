/*
 * Runs a once-per-second loop on the main thread that reports the IjkMediaPlayer's position,
 * duration and percent to a ProgressListener as formatted text. A seek is bracketed by two calls:
 * beginSeek records whether playback was running and pauses, seekToPercent jumps and reports, and
 * endSeek resumes playback and the loop only if it had been playing. pausePlayer and startPlayer
 * both stop the loop, so startUpdates must be called to restart it.
 */
package app.player

import android.os.Handler
import android.os.Looper
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.util.Formatter
import java.util.Locale

class PlayerProgressTracker(private val player: IjkMediaPlayer ,private val listener:ProgressListener) {

    interface ProgressListener {
        fun onProgress(current: String, duration: String,percent:Int)
    }
    private val handler = Handler(Looper.getMainLooper())
    // 进度条相关
    private val progressBuilder = StringBuilder()
    private val progressFormatter = Formatter(progressBuilder, Locale.getDefault())
    private var wasPlayingBeforeSeek = false
    private var seekState = false
    /** 每秒刷新一次播放进度的定时任务 */
    private val updateRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            // Reschedules itself, so the loop keeps running until removeCallbacks is called.
            handler.postDelayed(this, 1000L)
        }
    }

    fun reset(){
        pausePlayer()
        player.seekTo(0)
        updateProgress(0)
    }
    /** 停止播放进度更新定时器 */
    fun stopUpdates() {
        handler.removeCallbacks(updateRunnable)
    }

    // 用户拖动进度条时执行跳转
    fun seekToPercent(percent: Int) {
        // For example, a duration of 200000 ms and a percent of 25 give position 50000.
        val position = (player.duration * (percent / 100f)).toLong()
        player.seekTo(position)
        updateProgress(position)
        println("===============seekState:"+seekState)
    }

    fun beginSeek(){
        seekState =true
        wasPlayingBeforeSeek = player.isPlaying
        pausePlayer()
    }

    fun endSeek(){
        seekState =false
        if (wasPlayingBeforeSeek) {
            startPlayer()
            startUpdates()
        }
    }
    /** 启动播放进度更新定时器 */
    fun startUpdates() {
        // Removing the pending callback first keeps repeated calls from running two loops at once.
        handler.removeCallbacks(updateRunnable)
        handler.post(updateRunnable)
    }

    fun pausePlayer() {
        stopUpdates()

        player.pause()
    }

    fun startPlayer() {
        stopUpdates()
        player.start()
    }



    /** 停止跟踪播放进度 */
    fun release() {
        stopUpdates()
    }
    /** 格式化时间戳 */
    fun formatTime(timeMs: Long): String {
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600

        // Clears the shared builder so the Formatter returns only this time. For example, 3725000
        // ms gives 1:02:05.
        progressBuilder.setLength(0)

        return if (hours > 0) {
            progressFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            progressFormatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    /** 更新进度文本和进度条 */
    fun updateProgress(position: Long = -1) {
        // A value of -1 means read the player's current position.
        val pos = if (position == -1L) player.currentPosition else position
        val duration = player.duration
        // For example, a position of 50000 out of 200000 ms reports 25.
        listener.onProgress(formatTime(pos), formatTime(duration),Math.round(pos*1.0f/duration*100))

    }
}
