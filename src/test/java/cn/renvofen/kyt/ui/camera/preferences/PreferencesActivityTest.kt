package cn.renvofen.kyt.ui.camera.preferences

import android.app.Dialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.album.MediaFileHelper
import app.preference.ListChoiceDialog
import app.preference.PreferenceAdapter
import app.preference.WifiCredentialDialog
import app.ui.preference.ListPreferenceDialog
import cn.renvofen.kyt.R
import cn.renvofen.kyt.app.WifiStatusObserver
import host.CameraStandIn
import m.mifan.acase.core.preferences.DefaultPreferenceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import testing.CameraTest
import java.io.File
import java.time.Duration

/** The settings screen as the control screen opens it, once the case is connected. */
abstract class PreferencesScreenTest(family: CameraStandIn.Family, gatewayIp: String) : CameraTest(family, gatewayIp) {
    /**
     * Set only by open(), and every helper reads through it, so a test must call open() before
     * using them or lateinit throws.
     */
    lateinit var activity: PreferencesActivity

    /** Connected, and synced once as the control screen does before it opens this screen */
    fun open() {
        call { case.getStatus(); case.getWorkState() }
        activity = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        // settle returns false on timeout, so this fails if the list never fills or the loading
        // view stays visible.
        assertTrue(settle { titles().isNotEmpty() && !loading() })
    }

    /** Turns the main looper with its clock moving (the screen's delays and frames), for at most 5 s */
    fun settle(done: () -> Boolean) = testing.runUntil(5000, 100, 10, done)

    /**
     * Only VISIBLE counts as loading; GONE and INVISIBLE both read as done.
     */
    fun loading() = activity.findViewById<View>(R.id.viewLoading).visibility == View.VISIBLE

    private val list get() = activity.findViewById<RecyclerView>(R.id.viewRecyclerView)

    /**
     * A null adapter gives an empty list instead of throwing, so open()'s poll can run before the
     * screen has set its adapter.
     */
    fun titles() = (list.adapter as PreferenceAdapter?)?.preferences.orEmpty().map { it.title }

    fun summary(title: String) = row(title).findViewById<TextView>(R.id.viewTextSummary).text.toString()

    /** The row showing [title], scrolled into view */
    private fun row(title: String): View {
        // A missing title gives -1, no view holder ever appears, settle times out and the !! below
        // fails the test.
        val position = titles().indexOf(title)
        list.scrollToPosition(position)
        // Scrolling lays rows out on later frames, so the holder may exist only after the looper
        // turns.
        settle { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.also {
            // Checks that the bound row really shows the title the adapter index pointed to.
            assertEquals(title, it.findViewById<TextView>(R.id.viewTextTitle).text)
        }
    }

    fun click(title: String) {
        row(title).performClick()
        // Idling runs the work the click posted, such as showing a dialog, before tap reads the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the row and returns the dialog it opened */
    fun tap(title: String): AlertDialog {
        click(title)
        // Throws if no dialog was shown (null) or the row opened another kind of dialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun choose(title: String, index: Int) {
        val list = tap(title).listView
        // The index is the zero-based position in the dialog's list, clicked with no view.
        list.performItemClick(null, index, index.toLong())
    }

    fun confirm(title: String) = tap(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun <T : View> Dialog.views(type: Class<T>): List<T> {
        // Depth-first, parent before children, so views come in layout order; the Wi-Fi test
        // relies on the name field coming before the password.
        fun walk(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        return walk(window!!.decorView).filterIsInstance(type)
    }
}

@RunWith(RobolectricTestRunner::class)
class PreferencesActivityLyTest : PreferencesScreenTest(CameraStandIn.Family.LY, "192.168.1.254") {

    @Test
    fun listLoopRecordingWifiFormatAndCleanCache() {
        open()
        assertTrue(titles().containsAll(listOf("Camera", "Loop recording", "GPS", "Wi-Fi name and password", "Format SD card", "Clean cache")))
        assertEquals("3MIN", summary("Loop recording"))

        // Worked case: position 3 is stored as "3" under key 2003 and the summary moves from 3MIN
        // to 5MIN.
        choose("Loop recording", 3)
        assertTrue(settle { camera.getSetting("2003") == "3" })
        assertEquals("5MIN", summary("Loop recording"))

        // GPS acts on a click alone, with no dialog to answer.
        click("GPS")
        assertTrue(settle { camera.getSetting("8003") == "0" })

        val wifi = tap("Wi-Fi name and password")
        // Destructuring needs at least two EditTexts; the first is the name, the second the
        // password.
        val (name, password) = wifi.views(EditText::class.java)
        assertEquals("CARDV-K3", name.text.toString())
        name.setText("NEWCAM")
        password.setText("abcdefgh9")
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(settle { toast() == "Saved; it takes effect after the camera restarts" })
        // Reads back through the case; single() fails on zero or several Wi-Fi credential entries.
        val saved = call { case.loadPreferences(app) }.filterIsInstance<WifiCredentialDialog>().single()
        assertEquals("NEWCAM" to "abcdefgh9", saved.getName() to saved.getPassword())

        val movies = File(camera.rootDir, "Movie")
        // Precondition: without MP4s on the card, the check after formatting would pass with
        // nothing done.
        assertTrue(movies.walk().any { it.name.endsWith(".MP4") })
        confirm("Format SD card")
        assertTrue(settle { movies.walk().none { it.name.endsWith(".MP4") } })

        // A one-character file makes the cache non-empty, so the "0.0KB" summary shows a real
        // clean.
        val cached = File(app.cacheDir, "thumb.jpg").apply { writeText("x") }
        confirm("Clean cache")
        assertTrue(settle { !cached.exists() })
        assertEquals("Cache cleaned", toast())
        assertEquals("0.0KB", summary("Clean cache"))
    }

    @Test
    fun formatWithoutSdCardSaysSoAndFormatsNothing() {
        // Set before open() so the screen starts with no card.
        camera.setSdCard(false)
        open()
        confirm("Format SD card")
        assertTrue(settle { toast() == "No SD card in the camera" })
        assertTrue(File(camera.rootDir, "Movie").walk().any { it.name.endsWith(".MP4") })
    }

    @Test
    fun edogRowSendsTheNewerFileForThisProductOnly() {
        // The name carries version 13 and model K3; the camera reports 13 afterwards, so the
        // second attempt finds nothing newer.
        File(MediaFileHelper.getCacheDirectory(), "edog_13_K3.csv").writeText("1,2,3")
        open()
        confirm("EDog update")
        assertTrue(settle { toast() == "Update succeeded" })
        assertEquals("1,2,3", camera.uploadedFiles().single().readText())
        assertEquals(13, camera.getEdogVersion())

        // Clears the earlier toast so toast() can only see what the second attempt shows.
        ShadowToast.reset()
        confirm("EDog update")
        assertTrue(settle { toast() == "Already the latest version" })
        assertEquals(1, camera.uploadedFiles().size)
    }

    @Test
    fun listDialogShownAtRotationClosesInsteadOfCrashing() {
        // Builds its own controller instead of using open(), so it can recreate the activity.
        call { case.getStatus(); case.getWorkState() }
        val screen = Robolectric.buildActivity(PreferencesActivity::class.java).setup()
        ListPreferenceDialog(ListChoiceDialog("Loop recording", arrayOf("1MIN", "3MIN"), "1"), DefaultPreferenceView(screen.get()))
            .show(screen.get().supportFragmentManager, "list")
        shadowOf(Looper.getMainLooper()).idle()
        // Destroys and rebuilds the activity as a rotation would; the list dialog fragment must
        // then be gone.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, screen.get().supportFragmentManager.findFragmentByTag("list"))
    }

    @Test
    fun noEdogRowWhenTheCameraHasNoEdog() {
        camera.setEdog(false)
        open()
        assertTrue("EDog update" !in titles() && "Clean cache" in titles())
    }
}

/**
 * MStar family: settings are keyed by names such as LoopingVideo, with values like "5MIN" shown as
 * "5 min".
 */
@RunWith(RobolectricTestRunner::class)
class PreferencesActivityMStarTest : PreferencesScreenTest(CameraStandIn.Family.MSTAR, "192.72.1.1") {

    @Test
    fun listChangeGoesToTheCamera() {
        open()
        assertTrue(titles().containsAll(listOf("Loop Recording", "Wi-Fi name and password", "Sync time", "Clean cache")))
        choose("Loop Recording", 2)
        assertTrue(settle { camera.getSetting("LoopingVideo") == "5MIN" })
        assertEquals("5 min", summary("Loop Recording"))

        // Both the camera value and the summary update asynchronously, so both sit in one poll.
        confirm("Factory Reset")
        assertTrue(settle { camera.getSetting("LoopingVideo") == "3MIN" && summary("Loop Recording") == "3 min" })

        activity.findViewById<View>(R.id.viewActionReturn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wifiLossClosesTheScreen() {
        // Set up before open() and released in finally, so the singleton observer doesn't carry
        // into other tests.
        val observer = WifiStatusObserver.getInstance().apply { init(app) }
        try {
            open()
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            // Each registered network callback is told that the network was lost.
            shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
            assertTrue(settle { activity.isFinishing })
            assertEquals("Please connect to the camera's Wi-Fi first", toast())
        } finally {
            observer.release()
        }
    }
}
