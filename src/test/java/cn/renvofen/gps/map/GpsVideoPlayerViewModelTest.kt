/*
 * Tests GpsVideoPlayerViewModel through a Player event sink that keeps the last path sent to
 * onCoordinatePathChange and holds the duration and position the view model reads. One test loads
 * an NMEA file with two void fixes between valid ones. The other loads a video, waits for its
 * track, then starts at the end of playback.
 */
package cn.renvofen.gps.map

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.album.MediaFileHelper
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GpsVideoPlayerViewModelTest {
    /**
     * Status A marks a valid fix and V a void one. The V lines carry other coordinates that must
     * not show up.
     */
    private val nmea = "\$GPRMC,085705.00,A,3150.7800,N,11711.9300,E,10.0,129.35,300522,,,A*00\n" +
        "\$GPRMC,085706.00,V,3150.9000,N,11711.9000,E,0.0,0.0,300522,,,N*00\n" +
        "\$GPRMC,085707.00,V,3151.0000,N,11712.0000,E,0.0,0.0,300522,,,N*00\n" +
        "\$GPRMC,085708.00,A,3150.8000,N,11711.9500,E,10.0,129.35,300522,,,A*00\n"

    private class Player : GpsVideoPlayerViewModel.Event {
        override var duration = 0L
        override var position = 0L
        var path = listOf<LatLng>()
        override fun onSpeedChange(speed: Int) {}
        override fun onDirectionChange(direction: Int) {}
        override fun onCoordinateChange(latitude: Float, longitude: Float) {}
        override fun onCoordinatePathChange(path: MutableList<LatLng>, direction: Float) {
            // A copy keeps the path as it stood at this call.
            this.path = path.toList()
        }
    }

    @Before
    fun start() {
        MediaFileHelper.init(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun voidFixesRepeatTheLastGoodFix() {
        val file = File(MediaFileHelper.getGpsDirectory(), "a.NMEA").apply { writeText(nmea) }
        val infos = GpsVideoPlayerViewModel(Player()).loadGpsDataFile(file)
        // Void fixes keep their slots: four lines give four infos. Rounded to six decimals, both V
        // rows repeat 31.846333 from the A fix before them, and the last reads 31.846667.
        assertEquals(4, infos.size)
        assertEquals(listOf(31.846333, 31.846333, 31.846333, 31.846667), infos.map { Math.round(it.latitude * 1e6) / 1e6 })
    }

    @Test
    fun startAtTheEndOfPlaybackDrawsTheWholeTrack() {
        // An empty MP4 with a same-named NMEA file in the GPS folder.
        val video = File(MediaFileHelper.getTypeDirectory(MediaFileHelper.TYPE_NORM), "b.mp4").apply { writeText("") }
        File(MediaFileHelper.getGpsDirectory(), "b.NMEA").writeText(nmea)
        val player = Player()
        val viewModel = GpsVideoPlayerViewModel(player)
        viewModel.loadVideo(ApplicationProvider.getApplicationContext(), video.absolutePath)
        val end = System.currentTimeMillis() + 5000
        // Loading completes through the main looper, which is turned for up to 5 s until a path
        // arrives.
        while (player.path.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(player.path.isNotEmpty())
        // Duration and position both 2000 put playback at its end.
        player.duration = 2000
        player.position = 2000
        viewModel.start()
        // The whole track is drawn: four points, only two distinct, since the void fixes repeat
        // the first.
        assertEquals(2, player.path.toSet().size)
        assertEquals(4, player.path.size)
        viewModel.release()
    }
}
