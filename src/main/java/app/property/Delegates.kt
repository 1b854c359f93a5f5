/*
 * Factory functions that return this package's delegates: a not-null holder set later, a value
 * that reports each change, and a value whose changes a callback may reject.
 */
package app.property

import kotlin.reflect.KProperty

object Delegates {

    fun <T : Any> notNull(): ReadWriteProperty<Any?, T> {
        return NotNullVar()
    }

    fun <T> observable(
        initialValue: T,
        onChange: (property: KProperty<*>, oldValue: T, newValue: T) -> Unit
    ): ReadWriteProperty<Any?, T> {
        return ChangeObservable(initialValue, onChange)
    }

    fun <T> vetoable(
        initialValue: T,
        onChange: (property: KProperty<*>, oldValue: T, newValue: T) -> Boolean
    ): ReadWriteProperty<Any?, T> {
        return VetoObservable(initialValue, onChange)
    }

    class ChangeObservable<V>(
        initialValue: V,
        private val onChange: (property: KProperty<*>, oldValue: V, newValue: V) -> Unit
    ) :
        ObservableProperty<V>(initialValue) {
        /**
         * Runs after the stored value has already been replaced and receives both the old and new
         * values.
         */
        override fun afterChange(property: KProperty<*>, oldValue: V, newValue: V) =
            onChange(property, oldValue, newValue)
    }

    class VetoObservable<V>(
        initialValue: V,
        private val onChange: (property: KProperty<*>, oldValue: V, newValue: V) -> Boolean
    ) :
        ObservableProperty<V>(initialValue) {
        /**
         * Returning false leaves the stored value as it was; returning true lets the new value be
         * stored.
         */
        override fun beforeChange(property: KProperty<*>, oldValue: V, newValue: V): Boolean =
            onChange(property, oldValue, newValue)
    }

}
