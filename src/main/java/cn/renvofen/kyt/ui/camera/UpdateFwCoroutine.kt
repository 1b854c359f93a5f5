/*
 * Switches to the main dispatcher before running updateFwSuccess on the model.
 */
package cn.renvofen.kyt.ui.camera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateFw(model: ControlViewModel) {
    withContext(Dispatchers.Main) {
        updateFwSuccess(model)
    }
}
