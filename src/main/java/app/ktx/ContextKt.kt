/*
 * Context helpers: a typed system-service lookup through ContextCompat, and two wrappers that
 * obtain a TypedArray, pass it to a block, then recycle it.
 */
package app.ktx

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes

/**
 * Returns null when the platform has no service registered for T's class.
 */
inline fun <reified T : Any> Context.systemService(): T? = androidx.core.content.ContextCompat.getSystemService(this, T::class.java)

inline fun Context.withStyledAttributes(@StyleRes resid: Int, attrs: IntArray, block: (a: TypedArray) -> Unit) {
    val a = obtainStyledAttributes(resid, attrs)
    block(a)
    a.recycle()
}

/**
 * With the default null attrs and zero defaults, values are resolved from the theme only.
 */
inline fun Context.withStyledAttributes(attrs: AttributeSet? = null, styleable: IntArray, @AttrRes defStyleAttr: Int = 0, @StyleRes defStyleRes: Int = 0, block: (a: TypedArray) -> Unit) {
    val a = obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes)
    block(a)
    a.recycle()
}
