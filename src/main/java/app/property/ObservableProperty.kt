package app.property

import kotlin.reflect.KProperty

abstract class ObservableProperty<V>(initialValue: V) : ReadWriteProperty<Any?, V> {
    private var value = initialValue

    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        // Captured before the veto so that afterChange still gets the previous value.
        val oldValue = this.value
        // There is no equality check, so assigning the current value still runs both callbacks.
        if (!beforeChange(property, oldValue, value)) {
            return
        }
        this.value = value
        afterChange(property, oldValue, value)
    }

    /**
     * The callback which is called before a change to the property value is attempted.
     * The value of the property hasn't been changed yet, when this callback is invoked.
     * If the callback returns `true` the value of the property is being set to the new value,
     * and if the callback returns `false` the new value is discarded and the property remains its old value.
     */
    protected open fun beforeChange(
        property: KProperty<*>,
        oldValue: V,
        newValue: V
    ): Boolean = true

    /**
     * The callback which is called after the change of the property is made. The value of the property
     * has already been changed when this callback is invoked.
     */
    protected open fun afterChange(
        property: KProperty<*>,
        oldValue: V,
        newValue: V
    ): Unit {}

}
