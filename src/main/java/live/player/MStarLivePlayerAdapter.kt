/*
 * Follows the same delegate flow as LivePlayerAdapter, but playMode takes the stream URL from the
 * current case: it reads the RTSP URL stored on CaseManager2's current MSCase and passes it
 * through ServerApi.getRtspUrl. The view is created once, held only weakly, and forgotten on
 * release.
 */
package live.player

import android.content.Context
import android.graphics.Bitmap
import android.view.View

import app.device.CaseManager2
import app.device.PlayerViewHost
import app.menu.MSCase
import app.menu.ServerApi

import m.mifan.acase.player.IjkLivePlayerView

import java.lang.ref.WeakReference

class MStarLivePlayerAdapter(val protocol: ServerApi) : PlayerViewHost.PlayerDelegate {
    private var viewRef: WeakReference<IjkLivePlayerView>? = null

    override fun createView(context: Context): View? = null

    override fun createEventView(
        context: Context,
        event: live.player.LivePlayerListener,
    ): View? {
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
        // Requires the current case to be an MSCase; any other type, or null, makes this cast
        // throw.
        val case: MSCase = CaseManager2.currentCase as MSCase;
        val url = protocol.getRtspUrl(case.rtspUrl);
        println("=======getLiveViewUrl:$url $modeValue");
        // An empty URL skips playback.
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
