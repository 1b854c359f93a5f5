/*
 * Main screen: onCreate hosts the bottom-navigation pages in one fragment container, built on
 * demand by FragmentFactory, and every onStart asks for storage write permission. A refusal leads
 * to a dialog that either asks again, sends the user to this app's system settings page, or ends
 * the process, so the app does not keep running without the permission.
 */
package cn.renvofen.kyt

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.tbruyelle.rxpermissions2.RxPermissions
import cn.renvofen.kyt.ui.BaseActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlin.system.exitProcess
import app.pages.AboutFragment
import app.pages.ConnectionFragment
import app.pages.LocalAlbumFragment
import app.pages.NavigationSwitcher

class MainActivity : BaseActivity() {

    /**
     * Created in onCreate, which always runs before onStart, so requestStoragePermission never
     * reads it unset.
     */
    lateinit var rxPermissions: RxPermissions

    @SuppressLint("CheckResult")
    private fun requestStoragePermission() {
        // requestEach reports a result per permission; with one permission listed the subscriber
        // runs once per request, and each retry calls this method again and makes a fresh
        // subscription.
        rxPermissions.requestEach(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ).subscribe { permission ->
            if (permission.granted) {
                // 已授予，无需处理
            } else if (permission.shouldShowRequestPermissionRationale) {
                // Reached when the user denied but may still be asked, so agreeing re-runs the
                // request; cancelling finishes the activity and exits the process with code 0.
                AlertDialog.Builder(this).apply {
                    setTitle(R.string.be_careful)
                    // Only WRITE_EXTERNAL_STORAGE is requested, so this always picks
                    // storage_permission; the message reads please_open, then that text, then
                    // without_permission_no_work.
                    val content =  if (permission.name == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                        resources.getString(R.string.storage_permission)
                    } else {
                        resources.getString(R.string.permission)
                    }
                    setMessage(
                        resources.getString(R.string.please_open) +content+resources.getString(R.string.without_permission_no_work)
                    )

                    setPositiveButton(R.string.agree) { dialog, _ ->
                        dialog.dismiss()
                        requestStoragePermission()
                    }
                    setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                        exitProcess(0)
                    }

                    show()
                }

            } else {
                // Denied with no rationale allowed, so the system will not show its prompt again;
                // agreeing opens the settings page instead, and the next onStart re-checks when
                // the user comes back.
                AlertDialog.Builder(this).apply {
                    setTitle(R.string.be_careful)
                    val content =  if (permission.name == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                        resources.getString(R.string.storage_permission)
                    } else {
                        resources.getString(R.string.permission)
                    }
                    setMessage(
                        resources.getString(R.string.please_open) +content+resources.getString(R.string.without_permission_no_work)
                    )
                    setPositiveButton(R.string.agree) { dialog, _ ->
                        dialog.dismiss()
                        openAppSettings()
                    }

                    setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                        exitProcess(0)
                    }

                    show()
                }

            }
        }
    }
    private fun openAppSettings() {
        // Opens the system app-details screen; the package URI built from packageName picks which
        // app it shows.
        val intent = Intent().apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        rxPermissions = RxPermissions(this)
        NavigationSwitcher(
            fragmentManager = supportFragmentManager,
            containerId = R.id.viewFragmentContainer,
            fragmentFactory = FragmentFactory
        ).bindNavigation(
            // each page's icon keeps its own colour; the label shows the selected page
            navigationView = findViewById<BottomNavigationView>(R.id.viewBottomNav).apply { itemIconTintList = null },
            defaultItemId = R.id.connectionFragment
        )
    }
    override fun onStart() {
        super.onStart()
        requestStoragePermission()
    }
    /**
     * Maps a bottom-nav item id to a new fragment on each call; an id without a branch throws
     * IllegalArgumentException, so a new menu item needs a case here.
     */
    private object FragmentFactory : (Int) -> Fragment {
        override fun invoke(itemId: Int) = when (itemId) {
            R.id.connectionFragment -> ConnectionFragment()
            R.id.localAlbumFragment -> LocalAlbumFragment()
            R.id.aboutFragment -> AboutFragment()
            else -> throw IllegalArgumentException("没处理的id = $itemId")
        }
    }
}
