/*
 * Delegate for a value set after construction; reading it before the first set throws
 * IllegalStateException naming the property.
 */
package app.property

import kotlin.reflect.KProperty

class NotNullVar<T : Any> : ReadWriteProperty<Any?, T> {

    /**
     * Null here means never set, since T excludes null.
     */
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

    @Suppress("RemoveExplicitTypeArguments")
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }

}
