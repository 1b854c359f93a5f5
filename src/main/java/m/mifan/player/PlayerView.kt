/*
 * Hosts an IjkMediaPlayer inside a ConstraintLayout whose inflated layout supplies the
 * SurfaceView, the loading and error views, and the playback controls. setDataSource resets the
 * player, applies options and prepares asynchronously, and the prepared listener then starts
 * playback. Surface callbacks attach the surface, pause when it is destroyed and resume when it
 * returns. Tapping the view toggles the controls, and PlayerProgressTracker fills the time labels
 * and seek bar only while they show. The shared flags playing and controlsVisible decide which of
 * the play and pause buttons is visible, and playEvent hears each status change.
 */
package m.mifan.player

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import m.mifan.ijklibrary.R
import app.player.PlayerProgressTracker
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Created with the view; options are applied in init and again for every new data source.
     */
    private val mediaPlayer = IjkMediaPlayer()

    /**
     * Child views keyed by id, filled lazily by findCachedView.
     */
    private val viewCache = mutableMapOf<Int, View>()

    private var initialized = false
    /**
     * Set in surfaceDestroyed from playing and consumed once in surfaceCreated.
     */
    private var resumeOnSurface = false
    /**
     * Last value passed to updatePlayStatus, not read back from the player.
     */
    private var playing = false
    private var controlsVisible = false

    /**
     * Assigned in setupListeners, which init calls, so it is ready once construction finishes.
     */
    private lateinit var playerController: PlayerProgressTracker

    fun findCachedView(@IdRes id: Int): View? {
        // getOrPut is inline, so the return null leaves findCachedView itself: a missing id yields
        // null and is not cached, and the casting call sites then throw.
        return viewCache.getOrPut(id) { findViewById<View?>(id) ?: return null }
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * The options fall into three groups: buffering and delay on the input side, frame dropping
     * and clock sync, then probing, I/O and transport.
     */
    fun applyPlayerOptions(target: IjkMediaPlayer) {
        val format = IjkMediaPlayer.OPT_CATEGORY_FORMAT
        val codec = IjkMediaPlayer.OPT_CATEGORY_CODEC
        val player = IjkMediaPlayer.OPT_CATEGORY_PLAYER

        // Zero delay, flushed packets, no reorder queue and nobuffer, together with
        // packet-buffering 0, keep data from waiting in buffers before decoding.
        target.setOption(format, "max_delay", 0L)
        target.setOption(format, "flush_packets", 1L)
        target.setOption(format, "reorder_queue_size", 0L)
        target.setOption(format, "fflags", "nobuffer")
        target.setOption(player, "packet-buffering", 0L)

        target.setOption(codec, "skip_frame", 0L)
        target.setOption(codec, "skip_loop_filter", 0L)
        // framedrop lets frames be dropped when video lags, sync ext follows the external clock,
        // and infbuf removes the input buffer limit.
        target.setOption(player, "framedrop", 1L)
        target.setOption(player, "sync", "ext")
        target.setOption(player, "infbuf", 1L)

        // A one-unit analyzeduration keeps stream probing short, and rtsp_transport tcp makes RTSP
        // sources use TCP.
        target.setOption(format, "analyzeduration", 1L)
        target.setOption(format, "avioflags", "direct")
        target.setOption(player, "mediacodec-hevc", 1L)
        target.setOption(format, "dns_cache_clear", 1L)
        target.setOption(format, "rtsp_transport", "tcp")
    }

    init {
        applyPlayerOptions(mediaPlayer)
        keepScreenOn = true
        // Attaching to this view is what lets findCachedView find the layout's children.
        LayoutInflater.from(context).inflate(R.layout.view_ijk_lib_player, this, true)
        setBackgroundColor(Color.BLACK)
        // Runs after inflate because it looks up child views; each cast throws if the layout lacks
        // that id.
        setupListeners()
    }

    fun markInitialized() {
        initialized = true
    }

    fun setupListeners() {

        (findCachedView(R.id.surfaceView) as SurfaceView).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // Resume playback that was paused when the surface went away
                if (resumeOnSurface) {
                    resumeOnSurface = false
                    (findCachedView(R.id.playButton) as ImageView).performClick()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Runs after every surfaceCreated, so the player always gets the current surface.
                mediaPlayer.setSurface(holder.surface)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                try {
                    // If pause throws, the trace is printed and resumeOnSurface keeps its old
                    // value.
                    mediaPlayer.pause()
                    // Read after pause, which does not change playing, so it records whether
                    // playback was running.
                    resumeOnSurface = playing
                } catch (e: Exception) {
                    println("=========================================")
                    e.printStackTrace()
                }
            }
        })


        // Hides the loading view and marks playing, which shows the pause button when the controls
        // are visible.
        mediaPlayer.setOnPreparedListener { player ->
            player.start()
            (findCachedView(R.id.loadingView) as ProgressBar).visibility = View.GONE
            updatePlayStatus(true)
        }

        // Shows the error view through updatePlayStatus; returning false reports the error as not
        // handled.
        mediaPlayer.setOnErrorListener { player, what, extra ->
            updatePlayStatus(false, true)
            false
        }


        // The tracker reports formatted times and a percent for the seek bar.
        playerController = PlayerProgressTracker(mediaPlayer, object : PlayerProgressTracker.ProgressListener {
            override fun onProgress(currentTime: String, totalTime: String, progress: Int) {
                (findCachedView(R.id.positionTextView) as TextView).text = currentTime
                (findCachedView(R.id.durationTextView) as TextView).text = totalTime
                (findCachedView(R.id.seekBar) as SeekBar).progress = progress
            }
        })

        // Progress updates run only while the controls are on screen.
        setOnClickListener {
            setControlViewDisplay(!controlsVisible)
            if (controlsVisible) {
                playerController.startUpdates()
            } else {
                playerController.stopUpdates()
            }
        }
        (findCachedView(R.id.playButton) as ImageView).setOnClickListener {
            // Status is set first so that setControlViewDisplay(false) sees playing true and hides
            // the pause button.
            updatePlayStatus(true)
            playerController.startPlayer()
            setControlViewDisplay(false)
        }
        (findCachedView(R.id.pauseButton) as ImageView).setOnClickListener {
            updatePlayStatus(false)
            // Controls stay visible here, now showing the play button.
            playerController.pausePlayer()
        }
        // Controls open with the play button because playing is already false, and the bar and
        // tracker restart from zero.
        mediaPlayer.setOnCompletionListener {
            updatePlayStatus(false)
            setControlViewDisplay(true)
            (findCachedView(R.id.seekBar) as SeekBar).progress = 0
            playerController.reset()
        }
        (findCachedView(R.id.seekBar) as SeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set by onProgress also lands here with fromUser false and must not
                // cause a seek.
                if (fromUser) {
                    playerController.seekToPercent(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                playerController.beginSeek()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                playerController.endSeek()
            }
        })

    }

    /**
     * Pauses the player directly and also through the tracker, for callers outside the view.
     */
    fun pausePlayback() {
        mediaPlayer.pause()
        updatePlayStatus(false)
        playerController.pausePlayer()
    }

    /**
     * Only the button matching playing is toggled; the other keeps its visibility. Example: with
     * playing true and show false, the pause button and the time views are hidden.
     */
    private fun setControlViewDisplay(show: Boolean) {
        (findCachedView(R.id.positionTextView) as TextView).visibility = if (show) View.VISIBLE else View.GONE
        (findCachedView(R.id.durationTextView) as TextView).visibility = if (show) View.VISIBLE else View.GONE
        (findCachedView(R.id.seekBar) as SeekBar).visibility = if (show) View.VISIBLE else View.GONE
        if (playing) {
            (findCachedView(R.id.pauseButton) as ImageView).visibility = if (show) View.VISIBLE else View.GONE
        } else {
            (findCachedView(R.id.playButton) as ImageView).visibility = if (show) View.VISIBLE else View.GONE
        }
        controlsVisible = show
    }

    /**
     * While the controls are hidden, the buttons are left alone until setControlViewDisplay runs;
     * playEvent is told on every call, even when the value is unchanged.
     */
    fun updatePlayStatus(isPlaying: Boolean, hasError: Boolean = false) {
        playing = isPlaying

        if (controlsVisible) {
            (findCachedView(R.id.playButton) as ImageView).visibility = if (playing) View.GONE else View.VISIBLE
            (findCachedView(R.id.pauseButton) as ImageView).visibility = if (playing) View.VISIBLE else View.GONE
        }
        playEvent?.onPlayStatus(isPlaying)
        // The error view is made visible here and hidden once playback starts again.
        if (hasError) {
            (findCachedView(R.id.viewError) as FrameLayout).visibility = View.VISIBLE
        } else if (isPlaying) {
            (findCachedView(R.id.viewError) as FrameLayout).visibility = View.GONE
        }
    }

    /**
     * Frees the native player, then the tracker.
     */
    fun releasePlayer() {
        mediaPlayer.release()
        playerController.release()
    }

    fun getDuration(): Long {
        return mediaPlayer.duration
    }

    fun getPosition(): Long {
        return mediaPlayer.currentPosition
    }

    /**
     * reset lets a used player take a new source, and the options are applied again afterwards;
     * prepareAsync returns at once, and playback starts in the prepared listener.
     */
    fun setDataSource(path: String) {
        mediaPlayer.reset()
        applyPlayerOptions(mediaPlayer)
        mediaPlayer.setDataSource(path)
        mediaPlayer.prepareAsync()

    }

    /**
     * Only onPlayStatus is invoked from this class.
     */
    var playEvent: PlayStatusListener? = null

    interface PlayStatusListener {
        fun onPlayStatus(isPlaying: Boolean)
        fun onControlsChanged(isVisible: Boolean)
    }
}
