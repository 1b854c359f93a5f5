/*
 * Wraps a PlayerDelegate so a screen can add the player and event views to a container and start
 * or stop playback. View creation and release run synchronously on the caller's thread, while
 * playMode and stopPlayback run in coroutines launched on the injected scope.
 */
package app.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.player.LivePlayerListener

class PlayerViewHost(
  private val scope: CoroutineScope,
  private val delegate: PlayerDelegate,
) {
  fun addPlayerView(viewGroup: ViewGroup) {
    val context = viewGroup.context
    // A null view from the delegate is replaced by a white placeholder label, so the container
    // always receives a child.
    val view = delegate.createView(context) ?: TextView(viewGroup.context).apply {
      text = "player view = null"
      setTextColor(Color.WHITE)
    }
    viewGroup.addView(view)
  }

  fun addEventView(viewGroup: ViewGroup, event: LivePlayerListener) {
    val context = viewGroup.context
    val view = delegate.createEventView(context, event) ?: TextView(viewGroup.context).apply {
      text = "player view = null"
      setTextColor(Color.WHITE)
    }
    viewGroup.addView(view)
  }

  fun release() {
    delegate.release()
  }

  fun play(modeValue: String, restore: Boolean) {
    // Each call starts its own coroutine and returns at once without waiting for the delegate.
    scope.launch { delegate.playMode(modeValue, restore) }
  }

  fun stop(restore: Boolean) {
    scope.launch { delegate.stopPlayback(restore) }
  }

  interface PlayerDelegate {
    fun createEventView(context: Context, event: LivePlayerListener): View?
    fun createView(context: Context): View?
    suspend fun playMode(modeValue: String, restore: Boolean)
    fun captureFrame(): Bitmap?
    suspend fun stopPlayback(restore: Boolean)
    fun release()
  }
}
