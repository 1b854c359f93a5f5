/*
 * Base for camera screens: it registers a Wi-Fi status listener at creation that closes the screen
 * when the connection drops, and it opts into orientation listening.
 */
package cn.renvofen.kyt.ui.camera

import android.annotation.SuppressLint
import android.os.Bundle
import app.core.ImageLoader
import cn.renvofen.kyt.R
import cn.renvofen.kyt.app.WifiStatusObserver
import cn.renvofen.kyt.ui.BaseActivity

@SuppressLint("Registered")
open class CameraActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WifiStatusObserver.getInstance().addObserver(this, object : WifiStatusObserver.StateListener {
            // Reconnects are ignored; only the disconnect path reacts.
            override fun onWifiConnected(appOnForeground: Boolean) {
            }

            override fun onWifiDisconnected(appOnForeground: Boolean) {
                if (appOnForeground) ImageLoader.showToast(this@CameraActivity, R.string.case_ui_core_lost_device)
                // Every disconnect closes this screen; the lost-device toast is shown only when
                // the app is in the foreground.
                finish()
            }
        })
    }

    /**
     * Returning true opts camera screens into BaseActivity's orientation listening; subclasses may
     * override this.
     */
    override fun shouldListenOrientation(): Boolean {
        return true
    }
}
