/*
 * Wraps an ExoPlayer bound to a PlayerView, loads a URL or local file path, and reports state back
 * through PlaybackEvents. setSource raises the sourceLoading flag and starts playback. The
 * listener clears that flag on the first ready state or on an error, and forwards ready and ended
 * states as playbackState calls. Call release once when done; it also detaches the listener.
 */
package app.player2

import android.net.Uri
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import java.io.File

class PlayerController(private val playerView: PlayerView, private val events: PlaybackEvents) {
    private var ended: Boolean = false
    private val player: SimpleExoPlayer
    private var sourceLoading = false

    init {
        // The arguments are min buffer, max buffer, buffer needed to start playback, and buffer
        // needed to resume after a rebuffer, all in milliseconds.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(5000, 10000, 2000, 3000)
            .build()

        player = SimpleExoPlayer.Builder(playerView.context)
            .setLoadControl(loadControl)
            .build()
    }

    private val dataSourceFactory : DefaultDataSourceFactory = DefaultDataSourceFactory(playerView.context, "ExoSimplePlayer")

    private val listener = object : Player.Listener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)
            ended = playbackState == Player.STATE_ENDED
            // The flag set by setSource is cleared on its first ready state, so buffering(false)
            // fires once per source load.
            if (sourceLoading && playbackState == Player.STATE_READY) {
                sourceLoading = false
                events.buffering(false)
            }
            when (playbackState) {
                Player.STATE_READY -> events.playbackState(playWhenReady, false)
                Player.STATE_ENDED -> events.playbackState(false, true)
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
            if (sourceLoading) {
                sourceLoading = false
                events.buffering(false)
            }
        }
    }

    /**
     * This must come after the listener initializer above, because Kotlin runs initializers in
     * declaration order; any earlier and the listener would be used before it is assigned.
     */
    init {
        player.addListener(listener)
        playerView.player = player
        player.playbackParameters = PlaybackParameters(1f)
    }

    var speed: Float = 1f
        set(value) {
            field = value
            player.playbackParameters = PlaybackParameters(value)
        }

    val duration: Long
        get() = player.duration

    val currentPosition: Long
        get() = player.currentPosition

    val videoFormat: Format?
        get() = player.videoFormat

    /**
     * True only while playWhenReady is set and playback has not ended, so stalling to buffer with
     * playWhenReady set still counts as playing.
     */
    val isPlaying: Boolean
        get() = !(player.playbackState == Player.STATE_ENDED || !player.playWhenReady)

    fun pause() {
        player.playWhenReady = false
    }

    fun play() {
        // After the end, play first seeks back to the default position, because setting
        // playWhenReady alone would not restart playback.
        if (player.playbackState == Player.STATE_ENDED)
            player.seekToDefaultPosition()
        player.playWhenReady = true
    }

    fun release() {
        player.removeListener(listener)
        player.release()
    }

    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
    }

    fun setSource(path: String) {
        // An empty path leaves the current item and the flag unchanged; a path starting with http
        // in any case, https included, is parsed as a URI, and anything else is treated as a file
        // path.
        if (path.length == 0) return
        sourceLoading = true
        val uri = if (path.startsWith("http", ignoreCase = true)) Uri.parse(path) else Uri.fromFile(File(path))
        println("===  exo setSource $path")
        player.setMediaItem(MediaItem.fromUri(uri))
        events.onSourceChanged()
        player.playWhenReady = true
        player.prepare()
    }

    fun stop() {
        player.stop()
    }

    interface PlaybackEvents {
        fun playbackState(isPLaying: Boolean, ended: Boolean)
        fun buffering(isLoading: Boolean)
        fun onSourceChanged()
    }
}
