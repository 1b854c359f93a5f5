/*
 * Splash screen that opens HomeActivity after a 1000 ms delay and then finishes itself.
 */
package cn.renvofen.kyt.ui

import android.os.Bundle
import android.os.Handler
import android.content.Intent
import cn.renvofen.kyt.ui.home.HomeActivity

/**
 * 启动页面
 */
class LauncherActivity : BaseActivity() {
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler.postDelayed({
            startActivity(Intent(this@LauncherActivity, HomeActivity::class.java))
            finish()
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending delayed launch, so HomeActivity does not open after this activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
