/*
 * Plays a live stream in an IjkLivePlayerView on behalf of PlayerViewHost, taking the stream URL
 * for each mode from LyProtocol. createEventView builds the view once and keeps it only through a
 * weak reference. playMode and stopPlayback act on that view while it is still alive, and release
 * drops the reference so that a later createEventView builds a new view.
 */
package live.player

import android.content.Context
import android.graphics.Bitmap
import android.view.View

import app.device.PlayerViewHost
import app.ly.LyProtocol

import m.mifan.acase.player.IjkLivePlayerView

import java.lang.ref.WeakReference

class LivePlayerAdapter(val protocol: LyProtocol) : PlayerViewHost.PlayerDelegate {
    private var viewRef: WeakReference<IjkLivePlayerView>? = null

    override fun createView(context: Context): View? = null

    override fun createEventView(context: Context, event: LivePlayerListener): View? {
        if (viewRef == null) {
            val view = IjkLivePlayerView(
                    context,
                    false,
                    false,
                    true,
                    event
            )
            viewRef = WeakReference(view)
            return view;
        }
        return null;
    }

    override suspend fun playMode(modeValue: String, restore: Boolean) {
        val url = protocol.getLiveViewUrlForMode(modeValue)
        println("=======getLiveViewUrl:$url $modeValue");
        // An empty URL leaves the view untouched.
        if (url.isNotEmpty()) {
            viewRef?.get()?.playForced(url, restore)
        }
    }
    override suspend fun stopPlayback(restore: Boolean) {
        viewRef?.get()?.prepareReset()
    }

    override fun captureFrame(): Bitmap? = null

    override fun release() {
        viewRef = null;
    }
}
