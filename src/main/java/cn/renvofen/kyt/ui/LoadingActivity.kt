/*
 * Base activity with a LoadingDialog that is created on first use and shown or dismissed by
 * setLoading.
 */
package cn.renvofen.kyt.ui

import androidx.appcompat.app.AppCompatActivity
import app.support.LoadingDialog

open class LoadingActivity : AppCompatActivity() {

    /**
     * Lazy initialization with NONE has no locking, so the first access must come from a single
     * thread.
     */
    val loader by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this)
    }

    fun setLoading(loading: Boolean) {
        if (loading) {
            loader.showDialog()
        } else {
            loader.dismissDialog()
        }
    }
}
