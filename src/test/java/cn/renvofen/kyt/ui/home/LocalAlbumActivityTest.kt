/*
 * Robolectric tests of the local album screen, driven as a user would drive it. Each test writes
 * dated files into MediaFileHelper's type folders and launches LocalAlbumActivity. It then moves
 * the ViewPager to a tab and turns the main looper until the resumed page's adapter holds the
 * expected rows. The MediaStoreStandIn registered before each test answers the app's media queries
 * and holds each delete request until the test confirms or denies it.
 */
package cn.renvofen.kyt.ui.home

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.test.core.app.ApplicationProvider
import app.album.MediaFileHelper
import app.album.MediaRepository
import app.album.SimpleListAdapter
import app.album.preview2.ItemPreviewFragment
import app.pages.AlbumPreviewFragment
import app.pages.LocalAlbumFragment
import cn.renvofen.caeuicore.album.GroupItem
import cn.renvofen.gps.map.GpsVideoPlayerActivity
import cn.renvofen.kyt.R
import cn.renvofen.kyt.ui.home.viewmodel.LocalMedia
import host.MediaStoreStandIn
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/** The local album: downloaded files on the phone, through the phone's media store */
@RunWith(RobolectricTestRunner::class)
class LocalAlbumActivityTest {
    private lateinit var media: MediaStoreStandIn
    /**
     * Null until launch(), so close() only takes down an activity this class built. The activity
     * getter throws in a test that never launched.
     */
    private var controller: ActivityController<LocalAlbumActivity>? = null
    private val activity get() = controller!!.get()
    private val album get() = activity.supportFragmentManager.findFragmentById(R.id.viewFragmentContainer) as LocalAlbumFragment
    private fun view(id: Int): View = activity.findViewById(id)

    /**
     * The expected date titles are these days written as yyyy/MM/dd, and the file names spell the
     * same days.
     */
    private val day1 = LocalDate.of(2024, 5, 1)
    private val day2 = LocalDate.of(2024, 5, 2)

    @Before
    fun phone() {
        // Sets these four declared fields of the MediaFileHelper object back to null by
        // reflection, so every test starts with them cleared.
        for (name in listOf("rootDir", "normDir", "photoDir", "emrDir")) {
            MediaFileHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.set(MediaFileHelper, null)
        }
        media = MediaStoreStandIn.register()
    }

    @After
    fun close() {
        // An activity that is already destroyed is left alone. Any other is walked back through
        // pause, stop and destroy, in that order.
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A downloaded file in the album folder of this type, dated noon of that day */
    private fun file(type: Int, name: String, day: LocalDate, bytes: Int = 100): File =
        File(MediaFileHelper.getTypeDirectory(type), name).apply {
            writeBytes(ByteArray(bytes))
            // Noon of the day in the system zone, so reading the stamp back in that zone gives the
            // same calendar day.
            setLastModified(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
        }

    private fun runUntil(done: () -> Boolean) = testing.runUntil(10000, 20, 10, done)

    private fun launch() {
        // setup() takes the activity to resumed, and visible() attaches and lays out its window,
        // which the RecyclerView needs before cell() can find bound view holders.
        controller = Robolectric.buildActivity(LocalAlbumActivity::class.java).setup().visible()
    }

    /**
     * single throws when no page or several pages are resumed, and showTab treats that as not
     * ready yet.
     */
    private fun page(): AlbumPreviewFragment =
        album.childFragmentManager.fragments.filterIsInstance<AlbumPreviewFragment>().single { it.isResumed }

    /** The rows of the page on screen: group titles as "# title", files by name */
    private fun rows(): List<String> = page().adapter.items.map { if (it is GroupItem) "# ${it.title}" else it.mediaItemFileName }

    private fun showTab(index: Int, expected: List<String>) {
        (view(R.id.viewPager) as ViewPager).currentItem = index
        // An exception while the page is still being built counts as not equal, so the wait keeps
        // turning instead of failing early.
        runUntil { runCatching { rows() == expected }.getOrDefault(false) }
        // On a timeout this fails with the rows actually shown, or with the exception text when
        // they can't be read.
        assertEquals(expected, runCatching { rows() }.getOrElse { listOf(it.toString()) })
    }

    private fun cell(name: String): View {
        val recycler = page().requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)
        // indexOfFirst gives -1 for a name the adapter lacks. No holder exists there, so the
        // assertion below fails after the wait.
        val position = page().adapter.items.indexOfFirst { it.mediaItemFileName == name }
        // The holder exists only once the RecyclerView has laid out that position, which can take
        // several looper turns.
        assertTrue(runUntil { recycler.findViewHolderForAdapterPosition(position) != null })
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun testScreenWithNoMoviesDoesNotCrash() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from any thread without its own handler, so a crash in background
        // work fails this test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            Robolectric.buildActivity(TestLocalActivity::class.java).setup()
            // Waits the full second unless a crash arrives earlier. The previous handler is
            // restored in finally either way.
            testing.runUntil(1000) { crashes.isNotEmpty() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun datedTabsAndMultiSelectDelete() {
        val movie1 = file(MediaFileHelper.TYPE_NORM, "2024_0501_120000_001F.MP4", day1)
        val movie2 = file(MediaFileHelper.TYPE_NORM, "2024_0502_120000_002F.MP4", day2)
        // The movie's name prefixed with "gps_": a companion that the movies tab must not list.
        file(MediaFileHelper.TYPE_NORM, "gps_2024_0502_120000_002F.MP4", day2)
        file(MediaFileHelper.TYPE_EMR, "2024_0502_130000_003F.MP4", day2)
        file(MediaFileHelper.TYPE_PHOTO, "2024_0501_120500_004F.JPG", day1)
        file(MediaFileHelper.TYPE_PHOTO, "2024_0502_120500_005F.JPG", day2)
        launch()

        // newest first, a date title before each day; the GPS companion is not listed but moved
        val movies = listOf("# 2024/05/02", movie2.name, "# 2024/05/01", movie1.name)
        showTab(0, movies)
        val track = File(MediaFileHelper.getGpsDirectory(), "gps_2024_0502_120000_002F.MP4")
        assertTrue(track.exists())
        showTab(1, listOf("# 2024/05/02", "2024_0502_130000_003F.MP4"))
        // The only file on tab 1 comes from the TYPE_EMR folder and must be flagged as an
        // emergency clip.
        assertTrue(page().adapter.getNonGroupItems().single().isEmrVideo)
        showTab(2, listOf("# 2024/05/02", "2024_0502_120500_005F.JPG", "# 2024/05/01", "2024_0501_120500_004F.JPG"))
        showTab(0, movies)

        // select both movies and delete; the system asks: first the user cancels, then agrees
        for (answer in listOf(false, true)) {
            view(R.id.viewSelectAll).performClick()
            assertEquals(View.VISIBLE, view(R.id.bottomView).visibility)
            cell(movie1.name).performClick()
            cell(movie2.name).performClick()
            view(R.id.buttonDelete).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Three URIs: the two movies plus the gps_ companion of the second.
            assertTrue(runUntil { media.pendingDeleteRequest().size == 3 }) // with the GPS companion
            if (answer) media.confirmDeleteRequest(activity) else media.denyDeleteRequest(activity)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(View.GONE, view(R.id.bottomView).visibility)
            // After a refusal every row remains, so the second pass can select the same cells
            // again.
            if (!answer) assertEquals(movies, rows())
        }
        assertTrue(runUntil { rows().isEmpty() })
        assertFalse(movie1.exists() || movie2.exists() || track.exists())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the video's frame is decoded for real
    fun videoOpensPlayerPhotoPreviewSharesAndDeletes() {
        val photo = file(MediaFileHelper.TYPE_PHOTO, "2024_0501_120500_004F.JPG", day1)
        val movie = file(MediaFileHelper.TYPE_NORM, "2024_0501_120000_001F.MP4", day1)
        // ffmpeg rewrites the file and with it the modification time. The date is saved here and
        // restored below, so the movie stays under 2024/05/01.
        val dated = movie.lastModified()
        // Overwrites the placeholder with a 1 s, 160x90 test pattern at 10 fps. ffmpeg must be on
        // the path and must exit with 0.
        val made = ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10",
            "-t", "1", "-f", "mp4", movie.absolutePath).inheritIO().start().waitFor()
        assertEquals(0, made)
        movie.setLastModified(dated)
        launch()
        showTab(0, listOf("# 2024/05/01", movie.name))
        // the video's cover is a frame of the video
        val cover = cell(movie.name).findViewById<ImageView>(R.id.viewCover)
        assertTrue(runUntil { (cover.drawable as? BitmapDrawable)?.bitmap != null })
        cell(movie.name).performClick()
        // Holds the player only if it was started through startActivityForResult.
        val player = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GpsVideoPlayerActivity::class.java.name, player.intent.component!!.className)
        assertEquals(movie.absolutePath, player.intent.getStringExtra(GpsVideoPlayerActivity.PATH))

        showTab(2, listOf("# 2024/05/01", photo.name))
        cell(photo.name).performClick()
        // The preview is added under the tag "preview" in the page's child manager and has a view
        // only after it has been created.
        assertTrue(runUntil { page().childFragmentManager.findFragmentByTag("preview")?.view != null })
        val preview = page().childFragmentManager.findFragmentByTag("preview") as ItemPreviewFragment
        val bar = preview.requireView().findViewById<Toolbar>(R.id.viewToolbarView)
        bar.menu.performIdentifierAction(R.id.menuShare, 0)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared stream is a content URI of the "media" authority, not a file path.
        assertEquals("media", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        bar.menu.performIdentifierAction(R.id.menuDelete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting the last photo from the preview empties the tab and also removes the preview
        // fragment.
        assertTrue(runUntil { rows().isEmpty() && !preview.isAdded })
        assertFalse(photo.exists())

        // back leaves selection mode first, then the screen
        view(R.id.viewSelectAll).performClick()
        view(R.id.viewButtonBack).performClick()
        assertEquals(View.GONE, view(R.id.bottomView).visibility)
        // The first back only leaves selection mode.
        assertFalse(activity.isFinishing)
        view(R.id.viewButtonBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun selectAllClearAndTabChange() {
        val movie = file(MediaFileHelper.TYPE_NORM, "2024_0501_120000_001F.MP4", day1)
        launch()
        showTab(0, listOf("# 2024/05/01", movie.name))
        val adapter = page().adapter
        adapter.selectAll()
        // Select-all must select as many items as itemCount reports, so no row is left out.
        assertEquals(adapter.itemCount, adapter.getSelectedCount())
        adapter.clearSelection()
        assertEquals(0, adapter.getSelectedCount())
        // a tab changed outside selection mode, then selection mode, then back to the first tab: it ends
        showTab(1, emptyList())
        view(R.id.viewSelectAll).performClick()
        // Switching tabs while in selection mode ends it, as the hidden bottom view shows.
        showTab(0, listOf("# 2024/05/01", movie.name))
        assertEquals(View.GONE, view(R.id.bottomView).visibility)
    }

    /** A media store whose rows miss a display name or a path */
    class NamelessRows : ContentProvider() {
        override fun onCreate() = true
        /**
         * Values follow the order of the projection the query passes, and MatrixCursor.addRow
         * throws if that projection has another column count. The first row lacks a name and the
         * second lacks a path.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = MatrixCursor(p).apply {
            addRow(arrayOf(1L, "/d/x.jpg", 0L, null, 5L)); addRow(arrayOf(2L, null, 0L, "z.jpg", 5L)); addRow(arrayOf(3L, "/d/y.jpg", 0L, "y.jpg", 5L))
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun mediaStoreReadsAndWrites() {
        val photo = file(MediaFileHelper.TYPE_PHOTO, "2024_0501_120500_004F.JPG", day1, 7)
        val context = ApplicationProvider.getApplicationContext<Context>()
        // an empty folder means every path
        assertEquals(listOf(photo.absolutePath), MediaRepository(context).queryImages("").map { it.path })
        MediaFileHelper.saveToGallery(context, photo.absolutePath)
        // A file of the photo's name holding its 7 bytes must now be in the GPS directory.
        assertEquals(7L, File(MediaFileHelper.getGpsDirectory(), photo.name).length())
        Robolectric.setupContentProvider(NamelessRows::class.java, "media")
        // The nameless row takes its name from its path, "x.jpg", and the pathless row is dropped.
        assertEquals(listOf("x.jpg", "y.jpg"), MediaRepository(context).queryImages("").map { it.name })
    }

    @Test
    fun replacedListAndTimeOrder() {
        val old = LocalMedia("/d/a.JPG", 0L)
        // 30 days in milliseconds is 2,592,000,000, more than Int.MAX_VALUE, so the order must
        // hold for a gap wider than 32 bits.
        val new = LocalMedia("/d/b.JPG", 30L * 24 * 3600 * 1000)
        assertEquals(listOf(old, new), listOf(new, old).sorted())
        // a replaced list reports its old rows gone
        val adapter = object : SimpleListAdapter<String, RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = items.size
        }
        // Counts rows from insert and remove notifications only, so a bare notifyDataSetChanged
        // would leave the count stale.
        var rows = 0
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { rows += count }
            override fun onItemRangeRemoved(start: Int, count: Int) { rows -= count }
        })
        adapter.addItems(listOf("a", "b"))
        adapter.replaceItems(listOf("c"))
        // addItems adds 2, and replaceItems must then remove those 2 and insert 1, leaving 1,
        // which equals itemCount.
        assertEquals(adapter.itemCount, rows)
    }
}
