/*
 * A SurfaceView plays a stream URL through an IjkMediaPlayer and reports rendering start, stops
 * and mute changes to a LivePlayerListener. play and playForced load a URL and prepare it
 * asynchronously, setting the surface again after each reset. Player-internal errors schedule
 * retryPlay, which reloads the same data source up to five times per play call. After that the
 * listener is told to mute. prepareReset stops playback and marks the player so the next play
 * starts from a reset.
 */
package m.mifan.acase.player

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import live.player.LivePlayerListener
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

@SuppressLint("ViewConstructor")
class IjkLivePlayerView(context: Context,
                        private val tcpMode: Boolean = false,
                        private val mute: Boolean = false,
                        private val lowDelay: Boolean = false,
                        private val eventListener: LivePlayerListener
):SurfaceView(context) {
    private val mediaPlayer = IjkMediaPlayer()

    /**
     * Set by prepareReset; cleared once setDataSource and prepareAsync succeed in play or
     * playForced.
     */
    var needsReset = false
    /**
     * Zeroed by play and playForced and raised by each retryPlay run; the error listener retries
     * only while it is below 5.
     */
    var retryCount = 0
    /**
     * Set when a retry is scheduled and cleared by play, playForced or an error that is not
     * retried; while true, the completion listener does not unmute.
     */
    var retrying = false
    private val retryRunnable = Runnable {
        retryPlay()
    }
    init {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                mediaPlayer.setSurface(holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        })
        applyLowDelayOptions()
        mediaPlayer.setOnCompletionListener { mp ->
            println("==========ijkMediaPlayer Completion")
            if (!retrying) {
                eventListener.setMuted(false)
            }
        }
        mediaPlayer.setOnErrorListener { mp, what, extra ->
            println("==========ijkMediaPlayer Error $what")
            when (what) {
                IMediaPlayer.MEDIA_ERROR_IJK_PLAYER -> {
                    // 处理 IjkPlayer 内部错误
                    if (retryCount < 5) {
                        retrying = true
                        // Clearing any earlier retry first means a burst of errors schedules only
                        // one retryPlay, 1.5 seconds after the last error.
                        removeCallbacks(retryRunnable)
                        postDelayed(retryRunnable, 1500) // 重新播放
                        return@setOnErrorListener false
                    }
                }
            }
            // Reached for other error kinds, or for a player error once five retries have run;
            // either way retrying ends and the listener is muted.
            retrying = false
            eventListener.setMuted(true)
            return@setOnErrorListener false
        }
        mediaPlayer.setOnInfoListener { mp, what, extra ->
            when(what) {
                IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                    eventListener.start()
                }
            }
            return@setOnInfoListener false
        }
    }


    fun isPlaying() = mediaPlayer.isPlaying

    private fun applyLowDelayOptions() {
        // mute and tcpMode are applied only as part of this low-delay set, so without lowDelay
        // they have no effect.
        if(!lowDelay) return
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer")
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 0L)
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L)
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 200L)
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1L)
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L)
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1L)
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1L)
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "no_delay", 0L)
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "flags", "low_delay")
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1L)
        if(mute)
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "an", 1L)
        if(tcpMode)
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp")
    }

    fun play(url:String) {
        retryCount = 0
        retrying = false
        // A player that is already playing is left alone even if url differs; playForced with
        // refresh replaces it.
        if(mediaPlayer.isPlaying) return
        eventListener.stop()
        try {
            // 清除播放器的状态
            if (needsReset) {
                mediaPlayer.reset()
                mediaPlayer.setSurface(holder.surface) //需要再次重设Surface
                applyLowDelayOptions()
            }
            mediaPlayer.setDataSource(url)
            mediaPlayer.prepareAsync()
            needsReset = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun playForced(url: String, refresh:Boolean) {
        retryCount = 0
        retrying = false
        // Without refresh this behaves like play; with refresh the current stream is stopped and
        // the player is always reset.
        if (mediaPlayer.isPlaying && (!refresh)) {
            println("=======play  ijkMediaPlayer.isPlaying=true ")
            return
        }
        if (mediaPlayer.isPlaying) {
            println("=======play  ijkMediaPlayer.isPlaying=true ")
            mediaPlayer.stop()
        }
        eventListener.stop()
        try {
            if (needsReset || refresh) {
                mediaPlayer.reset() // Reset the IjkMediaPlayer before initializing it
                mediaPlayer.setSurface(holder.surface)
                applyLowDelayOptions()
            }
            mediaPlayer.setDataSource(url)
            mediaPlayer.prepareAsync()
            needsReset = false
        } catch (e: Exception) {
            e.printStackTrace() // Print the exception trace
        }
    }

    private fun retryPlay() {
        retryCount++
        println("==@play retry ${retryCount}")
        // The count grows even when this run returns early, so skipped attempts still use up the
        // five retries.
        if(mediaPlayer.isPlaying) return
        println("==@play retry a")
        val url = mediaPlayer.dataSource
        // After prepareReset the data source is empty, so a pending retry does nothing.
        if(url.isNullOrEmpty()) {
            return //不存在播放项
        }
        println("==@play retry b")
        try {
            mediaPlayer.reset()
            mediaPlayer.setSurface(holder.surface)
            applyLowDelayOptions()
            mediaPlayer.setDataSource(url)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d("123->", "onDetachedFromWindow  ijkMediaPlayer.release()")
        mediaPlayer.release()
    }
    /**
     * 停止播放同时准备重置
     */
    fun prepareReset() {
        // Set before the calls below so the next play resets the player again, even though it is
        // reset here.
        needsReset = true
        mediaPlayer.stop()
        mediaPlayer.reset()
        mediaPlayer.setDataSource("")
    }

    val viewCache = mutableMapOf<Int, View>()
    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Only non-null results are cached, so an id that is not found is searched again on each call.
     */
    fun findCachedView(id: Int) = viewCache[id]
        ?: findViewById<View>(id)?.also {
            viewCache[id] = it
        }
}
