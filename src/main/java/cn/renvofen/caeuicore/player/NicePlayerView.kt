/*
 * Builds a full-size PlayerView child at construction and registers itself as NicePlayer's event
 * sink. setDataSource binds the player to that view and loads a path. Getters and pause only reach
 * the player once it reports being attached, and play-state changes go on to the one optional
 * listener.
 */
package cn.renvofen.caeuicore.player

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.solnevo.camera.gpsparser.NicePlayer

/**
 * The video view of the GPS player: an ExoPlayer PlayerView driven by NicePlayer. The player is
 * created by the first setDataSource; until then duration and position are 0.
 */
class NicePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), NicePlayer.PlayerEvent {

    interface PlayEventListener {
        fun onPlayStatus(isPlaying: Boolean)
    }

    /**
     * Added at construction, so the view exists before any data source is set.
     */
    private val playerView = PlayerView(context).also {
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    /**
     * This view receives NicePlayer's play events and forwards them in onPlayEvent.
     */
    private val nicePlayer = NicePlayer().also { it.playEvent = this }
    private var listener: PlayEventListener? = null

    val duration: Long
        get() = if (nicePlayer.isAttachToView()) nicePlayer.getDuration() else 0L

    val position: Long
        get() = if (nicePlayer.isAttachToView()) nicePlayer.getPosition() else 0L

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    fun setPlayEvent(listener: PlayEventListener) {
        this.listener = listener
    }

    fun setDataSource(path: String) {
        // Binds the player to the view before loading, so the loaded source has a surface to
        // render on.
        nicePlayer.with(playerView)
        nicePlayer.loadSource(path)
    }

    fun pausePlayback() {
        // Before the first setDataSource there is nothing to pause, so the call is skipped.
        if (nicePlayer.isAttachToView()) nicePlayer.pause()
    }

    fun releasePlayer() {
        nicePlayer.releasePlayer()
    }

    override fun onPlayEvent(isPlay: Boolean) {
        listener?.onPlayStatus(isPlay)
    }
}
