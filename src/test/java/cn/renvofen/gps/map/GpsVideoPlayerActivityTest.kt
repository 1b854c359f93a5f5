/*
 * Runs the GPS video player end to end under Robolectric, with a real ffmpeg process making the
 * input clip. A TS clip and its NMEA file go into MediaFileHelper's folders, and the player is
 * opened with the intent the album helper builds. After waiting for the map's trail and marker,
 * the test presses TS to MP4 and follows the reopen intent to a second player that has only the
 * gps_ file to draw from. Helpers fetch the GoogleMap from its fragment by callback and compare
 * points to the three expected fixes within 1e-6 degrees.
 */
package cn.renvofen.gps.map

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import app.album.MediaFileHelper
import cn.renvofen.caeuicore.album.MediaItem
import cn.renvofen.kyt.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * The local album opens a video in the GPS player: the track from the NMEA file is drawn on the
 * map, TS -> MP4 (Debian's ffmpeg) writes the MP4 and its gps_ file, and the reopened player
 * draws the track from that gps_ file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GpsVideoPlayerActivityTest {
    private lateinit var app: Application

    /** Three fixes of $GPRMC lines below, as decimal degrees */
    private val track = listOf(
        LatLng(31.846333, 117.198833),
        LatLng(31.846500, 117.199000),
        LatLng(31.846667, 117.199167)
    )

    @Before
    fun start() {
        app = ApplicationProvider.getApplicationContext()
        // MediaFileHelper needs the context before its type and GPS folders are asked for.
        MediaFileHelper.init(app)
    }

    @Test
    fun tsVideoShowsNmeaTrackThenConvertsToMp4WithGpsFile() {
        val video = File(MediaFileHelper.getTypeDirectory(MediaFileHelper.TYPE_NORM), "clip.ts")
        // Makes a 2-second 160x90 MPEG-2 clip from ffmpeg's test source, so ffmpeg must be on the
        // PATH. Exit code 0 means the file was written.
        val made = ProcessBuilder(
            "ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10",
            "-t", "2", "-c:v", "mpeg2video", video.absolutePath
        ).inheritIO().start().waitFor()
        assertEquals(0, made)
        // Three RMC fixes plus a GGA line repeating the first position. NMEA gives ddmm.mmmm, so
        // 3150.7800 is 31 + 50.78/60 = 31.846333 degrees and 11711.9300 is 117 + 11.93/60 =
        // 117.198833.
        File(MediaFileHelper.getGpsDirectory(), "clip.NMEA").writeText(
            "\$GPRMC,085705.00,A,3150.7800,N,11711.9300,E,10.0,129.35,300522,,,A*00\n" +
                "\$GPGGA,085705.00,3150.7800,N,11711.9300,E,1,08,1.0,10.0,M,0.0,M,,*00\n" +
                "\$GPRMC,085706.00,A,3150.7900,N,11711.9400,E,10.0,129.35,300522,,,A*00\n" +
                "\$GPRMC,085707.00,A,3150.8000,N,11711.9500,E,10.0,129.35,300522,,,A*00\n"
        )

        val player = launch(openIntent(video.absolutePath))
        val map = mapOf(player.get())
        assertTrue(idleUntil { map.polylines.isNotEmpty() })
        assertOnTrack(map)
        // The trail begins at the first fix.
        assertEquals(track[0].latitude, map.polylines.single().points.first().latitude, 1e-6)

        val tsToMp4 = player.get().findViewById<ImageView>(R.id.viewButtonTsToMp4)
        // The conversion button shows for a .ts file; the MP4 player below hides it.
        assertEquals(View.VISIBLE, tsToMp4.visibility)
        tsToMp4.performClick()
        val mp4 = File(video.parentFile, "clip.mp4")
        // Conversion runs in the background, and its end is seen as the reopen intent being
        // started.
        assertTrue(idleUntil { shadowOf(player.get()).peekNextStartedActivity() != null })
        val reopen = shadowOf(player.get()).nextStartedActivity
        // The MP4 takes the clip's name beside it, the TS is removed, gps_clip.mp4 appears in the
        // GPS folder and the first player finishes.
        assertEquals(mp4.absolutePath, reopen.getStringExtra(GpsVideoPlayerActivity.PATH))
        assertTrue(mp4.length() > 0)
        assertFalse(video.exists())
        assertTrue(File(MediaFileHelper.getGpsDirectory(), "gps_clip.mp4").exists())
        assertTrue(player.get().isFinishing)
        player.pause().stop().destroy()

        // the NMEA file goes: the reopened player reads the gps_ file, drawn once playback starts
        File(MediaFileHelper.getGpsDirectory(), "clip.NMEA").delete()
        // With the NMEA file deleted, the track can only come from gps_clip.mp4.
        val mp4Player = launch(reopen)
        val mp4Map = mapOf(mp4Player.get())
        assertEquals(View.GONE, mp4Player.get().findViewById<ImageView>(R.id.viewButtonTsToMp4).visibility)
        assertTrue(idleUntil { mp4Map.polylines.isNotEmpty() })
        assertOnTrack(mp4Map)
        mp4Player.pause().stop().destroy()
    }

    /** The intent AlbumPreviewFragment.onItemClick starts for a local video */
    private fun openIntent(path: String): Intent {
        // A bare FragmentActivity hosts a fragment so openForResult can start from it. The started
        // intent is taken and the queue cleared, so later peeks see only the player's own starts.
        val album = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val page = Fragment()
        album.supportFragmentManager.beginTransaction().add(page, "page").commitNow()
        // 321 is the request code passed to openForResult.
        GpsVideoPlayerActivity.openForResult(page, path, LocalVideo(path), android.R.string.ok, 321)
        val started = shadowOf(album).nextStartedActivityForResult
        shadowOf(album).clearNextStartedActivities()
        return started.intent
    }

    private fun launch(intent: Intent): ActivityController<GpsVideoPlayerActivity> {
        // setup drives create, start and resume, so the map fragment exists by return.
        return Robolectric.buildActivity(GpsVideoPlayerActivity::class.java, intent).setup()
    }

    private fun mapOf(activity: GpsVideoPlayerActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.fragmentManager.findFragmentById(R.id.fragment1) as MapFragment).getMapAsync { map = it }
        idleUntil { map != null }
        return map!!
    }

    /** One trail and the car at its end, every point a fix of the track */
    private fun assertOnTrack(map: GoogleMap) {
        val points = map.polylines.single().points
        // Every trail point must lie near some fix, and the single marker near the trail's last
        // point.
        assertTrue(points.all { p -> track.any { near(it, p) } })
        assertTrue(near(points.last(), map.markers.single().position!!))
    }

    /**
     * 1e-6 degrees on both axes, matching the six decimals of the track.
     */
    private fun near(a: LatLng, b: LatLng) =
        Math.abs(a.latitude - b.latitude) < 1e-6 && Math.abs(a.longitude - b.longitude) < 1e-6

    /** Turns the main looper (and the clock) while the player, FFmpeg and the IO work run, at most 20 s */
    private fun idleUntil(done: () -> Boolean) = testing.runUntil(20_000, 100, 20, done)

    /**
     * A MediaItem backed by a local file: every path, URL and cover is the file path itself.
     */
    private class LocalVideo(private val path: String) : MediaItem {
        override fun getMediaItemCoverPath() = path
        override fun getMediaItemFileName() = File(path).name
        override fun getMediaItemPath() = path
        override fun getMediaItemTime() = File(path).lastModified()
        override fun getMediaItemUrl() = path
        override fun getMediaUri(): Uri = Uri.fromFile(File(path))
        override fun getSize(context: Context) = File(path).length().toString()
        override fun isEmrVideo() = false
        override fun isMediaItemVideo() = true
        override fun describeContents() = 0
        // Only the path goes into the parcel.
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(path)
    }
}
