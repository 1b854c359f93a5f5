package cn.renvofen.kyt.ui.camera.album

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.album.MediaFileHelper
import app.album.preview2.MediaPreviewFragment
import app.album.preview2.VideoPreviewFragment
import app.camera.album.CameraAlbumFragment
import app.firmware.FirmwareViewModel
import cn.renvofen.caeuicore.album.widget.CameraMediaItemView
import cn.renvofen.kyt.R
import cn.renvofen.kyt.app.App
import com.google.android.material.tabs.TabLayout
import host.CameraStandIn
import host.MediaStoreStandIn
import m.mifan.player.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import testing.CameraTest
import ui.CameraPreviewFragment
import java.io.File
import java.time.Duration

/** The camera album against the camera stand-in of one family */
abstract class CameraAlbumScreenTest(family: CameraStandIn.Family, gatewayIp: String) : CameraTest(family, gatewayIp) {
    private var controller: ActivityController<CameraAlbumActivity>? = null
    val activity: CameraAlbumActivity get() = controller!!.get()
    val album get() = activity.supportFragmentManager.findFragmentById(R.id.viewFragmentContainer) as CameraAlbumFragment
    fun view(id: Int): View = activity.findViewById(id)

    /** The camera's folder of movies (front side for MStar) */
    abstract val movieDir: String

    @Before
    fun freshMediaFolders() {
        // MediaFileHelper keeps its folders for the process; each test has new external storage
        for (name in listOf("rootDir", "normDir", "photoDir", "emrDir")) {
            MediaFileHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.set(MediaFileHelper, null)
        }
    }

    /** Connects as Home does (status read) and opens the album from the control screen */
    fun launch(): CameraAlbumActivity {
        call { case.getStatus() }
        controller = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup().visible()
        assertTrue(runUntil { page().adapter.getNonGroupItems().isNotEmpty() })
        return activity
    }

    /** The page on screen */
    fun page(): CameraPreviewFragment = album.childFragmentManager.fragments
        .filterIsInstance<CameraPreviewFragment>().single { it.isResumed }

    fun names() = page().adapter.getNonGroupItems().map { it.mediaItemFileName }

    /** The cell of the item with this file name, laid out */
    fun cell(name: String): View {
        val recycler = page().requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)
        val position = page().adapter.items.indexOfFirst { it.mediaItemFileName == name }
        recycler.scrollToPosition(position)
        assertTrue(runUntil { recycler.findViewHolderForAdapterPosition(position) != null })
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Turns the main looper with its clock in step with real time (the screen's delays) */
    fun runUntil(done: () -> Boolean) = testing.runUntil(15000, 20, 20, done)

    fun positive(dialog: Dialog) = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @After
    fun closeScreen() {
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        controller = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** List the movies, delete one on the camera, download another with its GPS data */
    @Test
    fun listDeleteAndDownload() {
        launch()
        val tabs = view(R.id.viewTabLayout) as TabLayout
        assertEquals(listOf("Videos", "Emergency", "Photos"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val onCamera = File(camera.rootDir, movieDir).list { _, n -> n.endsWith(".MP4") }!!.sorted()
        assertEquals(onCamera, names().sorted())

        // delete: select mode, pick one, confirm
        val gone = names().first()
        view(R.id.viewSelectAll).performClick()
        cell(gone).performClick()
        assertEquals("1", (view(R.id.viewItemCount) as TextView).text.toString())
        view(R.id.buttonDelete).performClick()
        positive(ShadowDialog.getLatestDialog())
        assertTrue(runUntil { gone !in names() })
        assertFalse(File(camera.rootDir, "$movieDir/$gone").exists())
        assertEquals(View.GONE, view(R.id.bottomView).visibility)

        // download: select mode, pick one, download; the progress dialog closes with OK
        val wanted = names().first()
        view(R.id.viewSelectAll).performClick()
        cell(wanted).performClick()
        view(R.id.buttonDownload).performClick()
        val local = File(MediaFileHelper.getTypeFilePath(MediaFileHelper.TYPE_NORM, wanted))
        val progress = ShadowDialog.getLatestDialog() as android.app.ProgressDialog
        assertTrue(runUntil { progress.isShowing && local.exists() && progress.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString() == activity.getString(android.R.string.ok) })
        assertEquals(File(camera.rootDir, "$movieDir/$wanted").length(), local.length())
        assertGpsData(wanted)
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(runUntil { cell(wanted).findViewById<ImageView>(R.id.viewDownloadedIcon).visibility == View.VISIBLE })
        assertEquals(View.GONE, view(R.id.bottomView).visibility)
    }

    /** The GPS data the download brings for a movie */
    abstract fun assertGpsData(movie: String)

    /** Leaving the album asks the control screen to restart recording */
    @Test
    fun backRestartsRecording() {
        launch()
        val firmware = (app as App).getViewModelProvider()[FirmwareViewModel::class.java]
        val posted = mutableListOf<Int>()
        firmware.recordLiveData.observeForever { posted += it }
        view(R.id.viewButtonBack).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, posted.size)
        assertTrue(activity.isFinishing)
    }

    /** Opens the first movie in the preview pager: the preview and its player page */
    fun openMovie(): Pair<MediaPreviewFragment, VideoPreviewFragment> {
        launch()
        cell(names().first()).performClick()
        assertTrue(runUntil { page().childFragmentManager.findFragmentByTag("preview")?.view != null })
        val preview = page().childFragmentManager.findFragmentByTag("preview") as MediaPreviewFragment
        assertTrue(runUntil { preview.childFragmentManager.fragments.any { it is VideoPreviewFragment && it.isResumed } })
        return preview to preview.childFragmentManager.fragments.filterIsInstance<VideoPreviewFragment>().single { it.isResumed }
    }

    /** Preview pager: a movie opens on a player page at the camera's file; back closes it */
    @Test
    fun previewShowsMovie() {
        val (preview, player) = openMovie()
        assertEquals(page().adapter.getNonGroupItems().first().mediaItemPath, player.path)
        assertNotNull(player.requireView().findViewById<PlayerView>(R.id.viewPlayer))
        assertEquals(View.VISIBLE, preview.requireView().findViewById<Toolbar>(R.id.viewToolbarView).visibility)
        preview.requireView().findViewById<View>(R.id.bt_back).performClick()
        assertTrue(runUntil { !preview.isAdded })
    }

    /** Preview pager: a photo is downloaded from its page, shared as the local copy, then deleted on the camera */
    @Test
    fun previewDownloadsSharesAndDeletesPhoto() {
        MediaStoreStandIn.register()
        launch()
        (view(R.id.viewPager) as androidx.viewpager.widget.ViewPager).currentItem = 2
        assertTrue(runUntil { album.childFragmentManager.fragments.filterIsInstance<CameraPreviewFragment>().any { it.isResumed && it.pageId == R.string.cam_title_photo } && names().isNotEmpty() })
        val photo = names().first()
        cell(photo).performClick()
        assertTrue(runUntil { page().childFragmentManager.findFragmentByTag("preview")?.view != null })
        val preview = page().childFragmentManager.findFragmentByTag("preview") as MediaPreviewFragment
        val remoteBar = preview.requireView().findViewById<Toolbar>(R.id.viewToolbarView)
        val localBar = preview.requireView().findViewById<Toolbar>(R.id.viewToolbarViewLocal)
        assertEquals(View.VISIBLE, remoteBar.visibility)

        remoteBar.menu.performIdentifierAction(R.id.menuDownload, 0)
        val local = File(MediaFileHelper.getTypeFilePath(MediaFileHelper.TYPE_PHOTO, photo))
        val progress = ShadowDialog.getLatestDialog() as android.app.ProgressDialog
        assertTrue(runUntil { local.exists() && progress.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString() == activity.getString(android.R.string.ok) })
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(runUntil { localBar.visibility == View.VISIBLE && remoteBar.visibility == View.GONE })

        localBar.menu.performIdentifierAction(R.id.menuShare, 0)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("media", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)

        localBar.menu.performIdentifierAction(R.id.menuDelete, 0)
        positive(ShadowDialog.getLatestDialog())
        assertTrue(runUntil { photo !in names() })
        assertTrue(camera.rootDir.walk().none { it.name == photo })
        assertTrue(local.exists())
    }
}

@RunWith(RobolectricTestRunner::class)
class LyCameraAlbumTest : CameraAlbumScreenTest(CameraStandIn.Family.LY, "192.168.1.254") {
    override val movieDir = "Movie"

    /** Ly keeps the track inside the movie: nothing is fetched besides it */
    override fun assertGpsData(movie: String) {
        assertFalse(File(MediaFileHelper.getGpsDirectory(), movie.substringBeforeLast('.') + ".NMEA").exists())
    }

    /** The preview's player: a paused movie stays paused when its surface comes back; an error goes once a source plays */
    @Test
    fun previewPlayerKeepsPauseAndClearsError() {
        val page = openMovie().second
        val player = page.requireView().findViewById<PlayerView>(R.id.viewPlayer)
        assertTrue(runUntil { player.getPosition() > 0 })
        val played = mutableListOf<Boolean>()
        player.playEvent = object : PlayerView.PlayStatusListener {
            override fun onPlayStatus(isPlaying: Boolean) { played += isPlaying }
            override fun onControlsChanged(isVisible: Boolean) {}
        }
        player.findViewById<View>(R.id.pauseButton).performClick()
        val holder = shadowOf(player.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceDestroyed(holder); it.surfaceCreated(holder) }
        assertEquals(listOf(false), played)

        val error = player.findViewById<View>(R.id.viewError)
        player.setDataSource("")
        assertTrue(runUntil { error.visibility == View.VISIBLE })
        player.setDataSource(page.path)
        assertTrue(runUntil { played.last() })
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun noRearSwitch() {
        launch()
        assertEquals(View.GONE, view(R.id.floatView).visibility)
    }

    /** A padded cell measured to an exact width: the cover fills the square inside the padding */
    @Test
    fun paddedCellCoverFillsInsideThePadding() {
        val cell = CameraMediaItemView(app).apply { setPadding(10, 10, 10, 10) }
        cell.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0)
        val cover = cell.findViewById<View>(R.id.viewCover)
        assertEquals(180 to 180, cover.measuredWidth to cover.measuredHeight)
    }

    /** A copy left by an interrupted download does not stop the next download of that movie */
    @Test
    fun downloadOverLeftCopy() {
        launch()
        val wanted = names().first()
        val local = File(MediaFileHelper.getTypeFilePath(MediaFileHelper.TYPE_NORM, wanted))
        File(local.parentFile, "copy$wanted").writeText("left")
        view(R.id.viewSelectAll).performClick()
        cell(wanted).performClick()
        view(R.id.buttonDownload).performClick()
        val progress = ShadowDialog.getLatestDialog() as android.app.ProgressDialog
        assertTrue(runUntil { local.exists() && progress.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString() == activity.getString(android.R.string.ok) })
        assertFalse(File(local.parentFile, "copy$wanted").exists())
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class MStarCameraAlbumTest : CameraAlbumScreenTest(CameraStandIn.Family.MSTAR, "192.72.1.1") {
    override val movieDir = "SD/Normal/F"

    /** MStar serves the track as an NMEA file beside the movie; it goes to the GPS folder */
    override fun assertGpsData(movie: String) {
        val name = movie.substringBeforeLast('.') + ".NMEA"
        val track = File(MediaFileHelper.getGpsDirectory(), name)
        assertTrue(runUntil { track.exists() && track.length() > 0 })
        assertEquals(File(camera.rootDir, "$movieDir/$name").readText(), track.readText())
    }

    /** The floating switch lists the rear camera's files */
    @Test
    fun rearCameraSwitch() {
        launch()
        assertTrue(names().all { "_A-" in it })
        val switch = view(R.id.floatView)
        assertEquals(View.VISIBLE, switch.visibility)
        switch.performClick()
        assertTrue(switch.isSelected)
        assertTrue(runUntil { names().isNotEmpty() && names().all { "_B-" in it } })
        assertTrue(names().all { File(camera.rootDir, "SD/Normal/R/$it").exists() })
    }
}
