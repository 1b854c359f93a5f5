/*
 * Plays local files or http(s) streams in a PlayerView through an ExoPlayer and reports play and
 * stop changes to a listener. with() must run first: it builds the player once, listens to it and
 * binds it to the view. loadSource then prepares media, pause and start toggle playWhenReady, and
 * onRelease frees the player.
 */
package com.solnevo.camera.gpsparser

import android.content.Context
import android.net.Uri
import android.util.Pair
import androidx.lifecycle.Lifecycle
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.exoplayer2.util.ErrorMessageProvider
import java.io.File

open class NicePlayer : Player.EventListener {
    private val dataSourceFactory: FileDataSourceFactory by lazy(LazyThreadSafetyMode.NONE) {
        FileDataSourceFactory()
    }
    private lateinit var player: ExoPlayer
    var playEvent: PlayerEvent? = null

    /**
     * The buffer is 5000 ms minimum and 10000 ms maximum; registering this object routes state
     * changes to onPlayerStateChanged, and start() makes any prepared source play on its own.
     */
    private fun makePlayer(context: Context) {
        //缓冲2s后播放，重新缓冲3s后继续播放
        player = SimpleExoPlayer.Builder(context)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(5000, 10000, 2000, 3000)
                    .build()
            )
            .build()
        player.addListener(this)
        start()
    }

    /** 响应生命周期事件 */
    private fun onLifeStateChange(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE -> pause()
            Lifecycle.Event.ON_DESTROY -> onRelease()
            else -> {}
        }
    }

    /**
     * getDuration, getPosition, loadSource, pause and start read the lateinit player, so they
     * throw until with() has built it.
     */
    fun isAttachToView() = ::player.isInitialized
    fun getDuration() = player.duration
    fun getPosition() = player.currentPosition

    /**
     * Only the first call builds the player and sets the error provider (code 1, fixed text plus
     * the exception); later calls just bind the existing player to another view.
     */
    fun with(playerView: PlayerView) {
        if (!::player.isInitialized) {
            with(playerView.context) {
                makePlayer(this)
                playerView.setErrorMessageProvider(ErrorMessageProvider<ExoPlaybackException> {
                    Pair.create(1, "\u64ad\u653e\u51fa\u9519:$it")
                })
            }
        }
        playerView.player = player
    }

    fun loadSource(file: File) {
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        player.playWhenReady = true
        player.prepare()
    }


    fun loadSource(url: String) {
        // Only a case-insensitive "http" prefix (so https too) is parsed as a URI; anything else,
        // such as /sdcard/a.mp4, becomes a file URI.
        val uri = if (!url.startsWith("http", true)) {
            Uri.fromFile(File(url))
        } else Uri.parse(url)
        println("===  exo setSource $url")
        player.setMediaItem(MediaItem.fromUri(uri))
        player.playWhenReady = true
        player.prepare()
    }

    /**
     * READY forwards playWhenReady, so listeners get true when playing and false when paused while
     * ready; ENDED sends false; idle and buffering send nothing.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            playEvent?.onPlayEvent(playWhenReady)
        }

        if (playbackState == Player.STATE_ENDED) {
            playEvent?.onPlayEvent(false)
        }

        println("=====state:$playbackState")
    }

    open fun onRelease() {
        releasePlayer()
    }

    fun pause() {
        player.playWhenReady = false
    }

    fun start() {
        player.playWhenReady = true
    }

    fun releasePlayer() {
        // The guard makes release before with() a no-op.
        if (::player.isInitialized) {
            player.removeListener(this)
            player.release()
        }
    }

    interface PlayerEvent {
        fun onPlayEvent(isPlay: Boolean)
    }
}
