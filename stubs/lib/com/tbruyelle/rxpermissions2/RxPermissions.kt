/*
 * Stand-in for the RxPermissions runtime-permission library the app asks permissions through
 * (`RxPermissions(activity).requestEach(vararg permissions).subscribe { permission -> }`). Not
 * served; it keeps the names its callers use and really checks and requests the permissions,
 * through a headless fragment.
 */
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class RxPermissions(private val activity: FragmentActivity) {

    /** One permission's outcome: name, granted, and whether the system would explain it */
    class Permission(val name: String, val granted: Boolean, val shouldShowRequestPermissionRationale: Boolean)

    fun requestEach(vararg permissions: String): Request = Request(permissions.toList())

    inner class Request(private val permissions: List<String>) {
        /** Calls [callback] once per permission: at once if granted, else after the system asks */
        fun subscribe(callback: (Permission) -> Unit) {
            val missing = permissions.filter {
                if (ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED) {
                    callback(Permission(it, true, false))
                    false
                } else true
            }
            if (missing.isEmpty()) return
            val fragment = RequestFragment()
            fragment.onResult = { names, results ->
                names.forEachIndexed { i, name ->
                    val granted = results.getOrNull(i) == PackageManager.PERMISSION_GRANTED
                    callback(Permission(name, granted, !granted && activity.shouldShowRequestPermissionRationale(name)))
                }
            }
            fragment.permissions = missing.toTypedArray()
            activity.supportFragmentManager.beginTransaction().add(fragment, TAG).commitNow()
        }
    }

    class RequestFragment : Fragment() {
        var permissions: Array<String> = emptyArray()
        var onResult: ((Array<out String>, IntArray) -> Unit)? = null

        override fun onStart() {
            super.onStart()
            @Suppress("DEPRECATION")
            if (permissions.isNotEmpty()) requestPermissions(permissions, REQUEST_CODE)
            permissions = emptyArray()
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            onResult?.invoke(permissions, grantResults)
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    companion object {
        private const val TAG = "permission_request"
        private const val REQUEST_CODE = 42
    }
}
