package cn.renvofen.kyt.ui

import androidx.appcompat.app.AppCompatActivity
import loading.LoadingHelper

open class LoadingActivity : AppCompatActivity() {

    /**
     * Created on first use without locking, so access it from a single thread.
     */
    val loader by lazy(LazyThreadSafetyMode.NONE) {
        LoadingHelper(this)
    }

    fun setLoading(loading: Boolean) {
        if (loading) {
            loader.show()
        } else {
            loader.hide()
        }
    }
}
