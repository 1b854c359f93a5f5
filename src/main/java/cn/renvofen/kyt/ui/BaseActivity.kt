/*
 * Base activity that can follow the device's physical orientation. A subclass opts in by
 * overriding shouldListenOrientation; onCreate then builds an OrientationEventListener. onResume
 * re-enables the listener and onStop disables it. Each reading is snapped to 0, 90, 180 or 270
 * degrees. When system auto-rotate is on and that value changes, the activity resets
 * requestedOrientation to UNSPECIFIED.
 */
package cn.renvofen.kyt.ui

import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.os.Bundle
import android.provider.Settings
import android.view.OrientationEventListener
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    private var rotationLocked: Boolean = false

    /**
     * Last snapped orientation in degrees. It is -1 while the sensor reports no orientation, and
     * starts at 0.
     */
    var mOrientation = 0
    var mOrientationListener: OrientationEventListener? = null

    override fun getResources(): Resources {
        return super.getResources()
    }


    /**
     * 是否禁止旋转屏幕
     */
    fun isLock(): Boolean {
        // Returns true when system auto-rotate is switched off. If the setting cannot be found, it
        // returns false, which counts as unlocked.
        try {
            return Settings.System.getInt(this.contentResolver, Settings.System.ACCELEROMETER_ROTATION) != 1
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            return false
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (shouldListenOrientation()){
            orientationListener()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is null until orientationListener has run, so this does nothing for
        // subclasses that do not opt in.
        mOrientationListener?.enable()
    }

    override fun onStop() {
        super.onStop()
        // Disabled in onStop so the sensor stops reporting while the activity is hidden; onResume
        // turns it back on.
        mOrientationListener?.disable()
    }


    /**
     * 让子类进行覆盖，以确定是否需要监听设备方向
     */
    open fun shouldListenOrientation(): Boolean{
        return false
    }

    /**
     * 监听屏幕方向
     */
    fun orientationListener() {
        val orientationEventListener: OrientationEventListener =
            object : OrientationEventListener(this) {
                override fun onOrientationChanged(orientation: Int) {
                    if (isFinishing) return
                    // Keeps the previous value before the field is updated, so the check below
                    // compares old with new.
                    val mOrientation: Int = this@BaseActivity.mOrientation
                    // -1 is the listener's unknown value, for example when the device lies flat.
                    // It is stored and the method returns early, so nothing is requested.
                    if (orientation == -1) {
                        this@BaseActivity.mOrientation = -1
                        return
                    } else if (orientation > 350 || orientation < 10) {
                        this@BaseActivity.mOrientation = 0
                    } else if (orientation in 81..99) {
                        this@BaseActivity.mOrientation = 90
                    } else if (orientation in 171..189) {
                        this@BaseActivity.mOrientation = 180
                    } else if (orientation in 261..279) {
                        this@BaseActivity.mOrientation = 270
                    }

                    // With auto-rotate off, the snapped value is still recorded, but no
                    // orientation request is made.
                    if (isLock()) {
                        return
                    }

                    if (mOrientation != this@BaseActivity.mOrientation) {
                        // UNSPECIFIED hands the choice back to the system, which clears any fixed
                        // orientation set earlier.
                        this@BaseActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }

            }
        this.mOrientationListener = orientationEventListener
        // If no suitable sensor is available, the listener stays disabled.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable()
        } else {
            orientationEventListener.disable()
        }
    }
}
