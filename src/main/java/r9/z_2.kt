@file:JvmName("z_2")

package r9

/**
 * Creates an already completed [x_2] holding the given [value].
 */
public fun <T> a(value: T): x_2<T> = y_2<T>(null).apply { b0(value) }

/**
 * Unlike a(), the result is left uncompleted. [parent] is optional and defaults to null.
 */
public fun <T> b(parent: l2? = null):x_2<T> = y_2(parent)

/**
 * Completes this completable deferred value with a given [result] or exception.
 * The [result] must be the result of the asynchronous operation if it was successful,
 * or an exception if the operation was unsuccessful.
 *
 * @return `true` if the deferred value was completed, `false` if it had already completed before.
 */
@a2_2
public fun <T> x_2<T>.d(result: Any?): Boolean {
    // When e is null, result counts as a success value and goes to b0. Otherwise the value fails
    // with e.
    val e = i8.d1_2.e(result)
    return if (e == null)
        b0(result as T)
    else f(e)
}
