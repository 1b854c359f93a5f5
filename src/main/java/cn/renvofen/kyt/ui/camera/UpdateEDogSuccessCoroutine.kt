/*
 * Hides the loading indicator, then shows the update-success message.
 */
package cn.renvofen.kyt.ui.camera

import cn.renvofen.kyt.R

suspend fun updateEDogSuccess(model: ControlViewModel) {
    model.eventOf().onShowLoading(false)
    model.eventOf().onShowMessage(R.string.text_update_success)
}
