/*
 * Kotlin helpers that attach listeners to a framework Transition using lambdas.
 * createTransitionListener takes handlers for all five events, each defaulting to a no-op, and
 * registers one CallbackTransitionListener. Each add…Listener extension registers an object that
 * reacts to a single event and ignores the other four. Every helper returns the listener it added,
 * so the caller can later pass it to removeListener. Calling a helper again adds another listener
 * rather than replacing the first.
 */
package app.transition

import android.transition.Transition
import android.transition.Transition.TransitionListener
import androidx.annotation.RequiresApi

/**
 * android.transition first appeared in API 19, hence the annotation on each helper.
 */
@RequiresApi(19)
fun createTransitionListener(
    transition: Transition,
    onEnd: (Transition) -> Unit = {},
    onStart: (Transition) -> Unit = {},
    onCancel: (Transition) -> Unit = {},
    onResume: (Transition) -> Unit = {},
    onPause: (Transition) -> Unit = {},
): TransitionListener {
    // The arguments are reordered to fit the constructor's end, resume, pause, cancel, start
    // order. This function's own parameter order differs again, so callers are better off using
    // named arguments.
    val listener = CallbackTransitionListener(onEnd, onResume, onPause, onCancel, onStart)
    // The listener is added before it is returned, so it already receives this transition's
    // events.
    transition.addListener(listener)
    return listener
}

@RequiresApi(19)
fun Transition.addOnCancelListener(onCancel: (Transition) -> Unit): TransitionListener {
    val listener = object : TransitionListener {
        override fun onTransitionStart(transition: Transition) {}
        override fun onTransitionEnd(transition: Transition) {}
        override fun onTransitionCancel(transition: Transition) {
            onCancel(transition)
        }

        override fun onTransitionPause(transition: Transition) {}
        override fun onTransitionResume(transition: Transition) {}
    }
    // Added to the receiver transition; removing it needs the returned object.
    addListener(listener)
    return listener
}

@RequiresApi(19)
fun Transition.addOnEndListener(onEnd: (Transition) -> Unit): TransitionListener {
    val listener = object : TransitionListener {
        override fun onTransitionStart(transition: Transition) {}
        override fun onTransitionEnd(transition: Transition) {
            onEnd(transition)
        }

        override fun onTransitionCancel(transition: Transition) {}
        override fun onTransitionPause(transition: Transition) {}
        override fun onTransitionResume(transition: Transition) {}
    }
    addListener(listener)
    return listener
}

@RequiresApi(19)
fun Transition.addOnPauseListener(onPause: (Transition) -> Unit): TransitionListener {
    val listener = object : TransitionListener {

        override fun onTransitionStart(transition: Transition) {

        }

        override fun onTransitionEnd(transition: Transition) {

        }

        override fun onTransitionCancel(transition: Transition) {

        }

        override fun onTransitionPause(transition: Transition) {
            onPause(transition)
        }

        override fun onTransitionResume(transition: Transition) {

        }

    }
    addListener(listener)
    return listener
}

@RequiresApi(19)
fun Transition.addOnResumeListener(onResume: (Transition) -> Unit): TransitionListener {
    val listener = object : TransitionListener {

        override fun onTransitionStart(transition: Transition) {

        }

        override fun onTransitionEnd(transition: Transition) {

        }

        override fun onTransitionCancel(transition: Transition) {

        }

        override fun onTransitionPause(transition: Transition) {

        }

        override fun onTransitionResume(transition: Transition) {
            onResume(transition)
        }

    }
    addListener(listener)
    return listener
}

@RequiresApi(19)
fun Transition.addOnStartListener(onStart: (Transition) -> Unit): TransitionListener {
    val listener = object : TransitionListener {
        override fun onTransitionStart(transition: Transition) {
            onStart(transition)
        }

        override fun onTransitionEnd(transition: Transition) {

        }

        override fun onTransitionCancel(transition: Transition) {

        }

        override fun onTransitionPause(transition: Transition) {

        }

        override fun onTransitionResume(transition: Transition) {

        }

    }
    // As with the other helpers, the returned listener is the one that must be removed to stop the
    // callbacks.
    addListener(listener)
    return listener
}
