package cn.renvofen.kyt

import android.Manifest
import android.os.Looper
import android.view.View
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
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The bottom-navigation home: connection, local album, and about with clear cache */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun tabsSwitchPagesAndAboutClearsTheCache() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun page() = main.supportFragmentManager.findFragmentById(R.id.viewFragmentContainer)
        assertTrue(page() is ConnectionFragment)
        val nav = main.findViewById<BottomNavigationView>(R.id.viewBottomNav)
        nav.selectedItemId = R.id.localAlbumFragment
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page() is LocalAlbumFragment)
        nav.selectedItemId = R.id.aboutFragment
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page() is AboutFragment)
        val cached = File(app.cacheDir, "old.tmp").apply { writeText("x") }
        page()!!.requireView().findViewById<View>(R.id.viewActionClearCache).performClick()
        assertEquals(app.getString(R.string.success_clean_cache), ShadowToast.getTextOfLatestToast())
        assertFalse(cached.exists())
    }
}
