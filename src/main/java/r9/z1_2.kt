@file:JvmName("z1_2")

package r9

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * Converts an instance of [Executor] to an implementation of [l0_2].
 */
@JvmName("from")
public fun Executor.b(): l0_2 =
    (this as? i1_2)?.a ?: y1_2(this)

/**
 * Converts an instance of [ExecutorService] to an implementation of [w1_2].
 */
@JvmName("from")
public fun ExecutorService.c(): w1_2 = y1_2(this)

/**
 * Converts an instance of [l0_2] to an implementation of [Executor].
 */
public fun l0_2.a(): Executor = (this as? w1_2)?.V() ?: i1_2(this)
