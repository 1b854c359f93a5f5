package app.property

import kotlin.reflect.KProperty

/**
 * Represents an object which obtains a property value by delegation.
 * By definition, this interface is only implemented by objects which provide delegate methods
 * required for implementing property delegates.
 *
 * **指示一个通过委托获取属性值的对象**
 *
 * 通过定义，此接口仅由提供实现属性代理所需的委托方法的对象实现
 *
 *
 * @param T the type of object which owns the delegated property.
 * @param V the type of the property value.
 */

interface ReadOnlyDelegate<in T, out V> {
    /**
     * Returns the value of the property for the given object.
     * @param thisRef the object for which the value is requested.
     * @param property the metadata for the property.
     * @return the property value.
     */

    operator fun getValue(thisRef: T, property: KProperty<*>): V

}
