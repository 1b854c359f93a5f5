/*
 * Ties itself to a LifecycleOwner on construction. Every lifecycle event is forwarded to
 * onLifecycleChange, and on ON_DESTROY release runs and the observer detaches.
 */
package m.mifan.acase.core.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

@SuppressLint("RestrictedApi")
open class LifecycleViewModel(val lifecycleOwner: LifecycleOwner, val context: Context) {
    init {
        lifecycleOwner.lifecycle.addObserver(object:LifecycleEventObserver{
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Runs before release, so a subclass still holds its resources when it sees
                // ON_DESTROY here.
                onLifecycleChange(event)
                when(event) {
                    Lifecycle.Event.ON_DESTROY -> {
                        release()
                        source.lifecycle.removeObserver(this)
                    }
                    else -> {}
                }
            }
        })
    }
    open fun release(){}
    open fun onLifecycleChange(event: Lifecycle.Event){}
}
