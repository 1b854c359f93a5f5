/*
 * Initialization step that calls checkGpsEnable on the model's caseOf() object.
 */
package cn.renvofen.kyt.ui.camera

suspend fun onInitCoroutine(model: ControlViewModel) {
    model.caseOf().checkGpsEnable()
}
