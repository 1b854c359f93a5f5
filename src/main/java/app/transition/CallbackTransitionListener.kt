/*
 * Adapts five lambdas to a framework TransitionListener, with each event passed straight to its
 * own function. The constructor takes them in the order end, resume, pause, cancel, start, which
 * is not the interface's order, so callers passing them by position must follow it.
 */
package app.transition

import android.transition.Transition
import android.transition.Transition.TransitionListener

internal class CallbackTransitionListener(
    private val onEnd: (Transition) -> Unit,
    private val onResume: (Transition) -> Unit,
    private val onPause: (Transition) -> Unit,
    private val onCancel: (Transition) -> Unit,
    private val onStart: (Transition) -> Unit,
) : TransitionListener {
    override fun onTransitionStart(transition: Transition) = onStart(transition)
    override fun onTransitionEnd(transition: Transition) = onEnd(transition)
    override fun onTransitionCancel(transition: Transition) = onCancel(transition)
    override fun onTransitionPause(transition: Transition) = onPause(transition)
    override fun onTransitionResume(transition: Transition) = onResume(transition)
}
