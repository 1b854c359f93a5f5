/*
 * Forwards countdown progress, then stops the record timer and refreshes the loop once progress
 * reaches the maximum.
 */
package cn.renvofen.kyt.ui.camera

class ProgressCallback(
    private val model: ControlViewModel
) : (Int, Boolean) -> Unit {
    override fun invoke(progress: Int, success: Boolean) {
        with(model) {
            eventOf().onCountdown(progress, success)
            val seconds = caseOf().getMaxLoopTime()
            // A maximum of zero or less disables the stop.
            if (seconds > 0 && progress >= seconds) {
                recordTimerOf().stop()
                refreshLoop()
            }
        }
    }
}
