/*
 * Completion callback that hides the loading indicator, ignoring any failure cause passed in.
 */
package cn.renvofen.kyt.ui.camera

class LoadingDismissAction(private val event: ControlViewModel.ControlEvent) :
    (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        event.onShowLoading(false)
    }
}
