package app.property

import kotlin.reflect.KProperty

/**
 * Base interface that can be used for implementing property delegates of read-only properties.
 *
 *
 * This interface is a simple adapter to the functional type `(thisRef: Any?, property: KProperty<*>) -> D`.
 * Using this interface allows you to use the SAM-conversion for this type
 * achieving the same effect as if the implemented interface was directly used as a property delegate.
 *
 * @param T the type of object which owns the delegated property.
 * @param D the type of the property value.
 *
 */
@SinceKotlin(version = "1.4")
fun interface ReadOnlyProperty<in T, out D> {
    /**
     * Returns the value of the property for the given object.
     * @param thisRef the object for which the value is requested.
     * @param property the metadata for the property.
     * @return the property value.
     */
    public operator fun getValue(thisRef: T, property: KProperty<*>): D
}
