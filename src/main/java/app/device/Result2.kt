/*
 * Immutable outcome flag and code, defaulting to failure with code -1.
 */
package app.device

class Result2(val success: Boolean = false, val code: Int = -1)
