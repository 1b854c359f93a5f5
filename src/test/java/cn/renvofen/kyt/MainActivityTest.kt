/*
 * Drives MainActivity under Robolectric. One test switches bottom navigation tabs and clears the
 * cache from the about page. The other writes an error through Logger, opens it with showLog,
 * shares it with the positive button and deletes it with the negative one.
 */
package cn.renvofen.kyt

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.Logger
import app.pages.AboutFragment
import app.pages.ConnectionFragment
import app.pages.LocalAlbumFragment
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.runUntil
import java.io.File

/** The bottom-navigation home: connection, local album, and about with clear cache */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun tabsSwitchPagesAndAboutClearsTheCache() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Storage write permission is granted before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reads whichever fragment sits in the container at the time of the call.
        fun page() = main.supportFragmentManager.findFragmentById(R.id.viewFragmentContainer)
        assertTrue(page() is ConnectionFragment)
        val nav = main.findViewById<BottomNavigationView>(R.id.viewBottomNav)
        nav.selectedItemId = R.id.localAlbumFragment
        // Tab changes reach the container through the main looper, so it is idled before each
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page() is LocalAlbumFragment)
        nav.selectedItemId = R.id.aboutFragment
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page() is AboutFragment)
        // A file placed in cacheDir must be gone after the clear-cache action, with the success
        // toast shown.
        val cached = File(app.cacheDir, "old.tmp").apply { writeText("x") }
        page()!!.requireView().findViewById<View>(R.id.viewActionClearCache).performClick()
        assertEquals(app.getString(R.string.success_clean_cache), ShadowToast.getTextOfLatestToast())
        assertFalse(cached.exists())
    }

    /** The log viewer: the log file in a dialog, shared (Base64) through the file provider, then cleared */
    @Test
    fun logViewerSharesAndClears() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // File logging is on, and the test expects logError to land in cacheDir as Abee_log_e.txt,
        // the file the "e" view shows.
        Logger.init(app, "Abee", isFileLogEnable = true, isDebugEnable = false)
        Logger.logError("camera lost")
        val log = File(app.cacheDir, "Abee_log_e.txt")
        // The write is not awaited by logError, so the test waits for the file.
        assertTrue(runUntil { log.exists() })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun show(): AlertDialog {
            // Keeps the previous dialog so the wait only ends on a new one that is showing.
            val before = ShadowDialog.getLatestDialog()
            Logger.showLog(main, "e")
            assertTrue(runUntil { ShadowDialog.getLatestDialog().let { it != before && it.isShowing } })
            return ShadowDialog.getLatestDialog() as AlertDialog
        }

        val dialog = show()
        // Collects the text of every TextView under a view, depth-first.
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
        assertTrue(texts(dialog.window!!.decorView).any { it.contains("camera lost") })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button starts an intent that carries the actual send intent in
        // EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream is read through the content resolver and must decode from Base64 to text
        // holding the logged message.
        val shared = app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.use { it.readBytes() }
        assertTrue(String(Base64.decode(shared, Base64.DEFAULT)).contains("camera lost"))

        // A second dialog's negative button deletes the log file.
        show().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(log.exists())
    }
}
