/*
 * Holds firmware-update screen state as observable live data fields. The fields set in init start
 * at zero or empty, so they hold a value before any update is posted.
 */
package app.firmware

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import m.mifan.acase.core.viewmodel.UnPeekLiveData

class FirmwareViewModel(application: Application) : AndroidViewModel(application) {
    var progress: UnPeekLiveData<Int> = UnPeekLiveData()
    var total: UnPeekLiveData<Int> = UnPeekLiveData()
    var version: UnPeekLiveData<String> = UnPeekLiveData()
    var state: UnPeekLiveData<Int> = UnPeekLiveData()
    var errorCode: UnPeekLiveData<Int> = UnPeekLiveData()
    /**
     * Kept private and exposed through the same-named function. Unlike the fields set in init, it
     * starts with no value.
     */
    private val refreshTime: UnPeekLiveData<Int> = UnPeekLiveData()
    fun refreshTime(): UnPeekLiveData<Int> = refreshTime
    /**
     * Like refreshTime, this is not seeded in init.
     */
    val recordLiveData: UnPeekLiveData<Int> = UnPeekLiveData()

    init {
        progress.value = 0
        total.value = 0
        version.value = ""
        state.value = 0
        errorCode.value = 0
    }
}
