/*
 * Hides the loading indicator and shows the update-success message for firmware.
 */
package cn.renvofen.kyt.ui.camera

import cn.renvofen.kyt.R

suspend fun updateFwSuccess(model: ControlViewModel) {
    model.eventOf().onShowLoading(false)
    model.eventOf().onShowMessage(R.string.text_update_success)
}
