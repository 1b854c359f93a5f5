package app.property

import kotlin.reflect.KProperty

/**
 * Extends the read-only form so a read-write delegate also works for a val, and setValue enables
 * var delegation.
 */
interface ReadWriteProperty<in T, V> : ReadOnlyDelegate<T, V> {
    /**
     * Returns the value of the property for the given object.
     * @param thisRef the object for which the value is requested.
     * @param property the metadata for the property.
     * @return the property value.
     */

    override  fun getValue(thisRef: T, property: KProperty<*>): V

    /**
     * Sets the value of the property for the given object.
     * @param thisRef the object for which the value is requested.
     * @param property the metadata for the property.
     * @param value the value to set.
     */

    operator fun setValue(thisRef: T, property: KProperty<*>, value: V)
}
