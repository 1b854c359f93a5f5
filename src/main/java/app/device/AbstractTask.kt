/*
 * Abstract base whose subclasses must implement cancelAll; consume accepts anything and does
 * nothing.
 */
package app.device

abstract class AbstractTask {
    abstract fun cancelAll()

    fun consume(any: Any) {
    }
}
