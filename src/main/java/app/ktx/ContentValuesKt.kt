/*
 * Builds a ContentValues sized to the pair count, passing each value to the put overload that
 * matches its runtime type; a null value is stored with putNull.
 */
package app.ktx

import android.content.ContentValues

fun contentValuesOf(vararg pairs: Pair<String, Any?>): ContentValues {
    val cv = ContentValues(pairs.size)
    for (i in pairs.indices) {
        val s = pairs[i].first
        // Any other type, such as a List or Char, throws IllegalArgumentException naming the class
        // and the key.
        when (val value = pairs[i].second) {
            null -> cv.putNull(s)
            is String -> cv.put(s, value)
            is Int -> cv.put(s, value)
            is Long -> cv.put(s, value)
            is Boolean -> cv.put(s, value)
            is Float -> cv.put(s, value)
            is Double -> cv.put(s, value)
            is ByteArray -> cv.put(s, value)
            is Byte -> cv.put(s, value)
            is Short -> cv.put(s, value)
            else -> throw IllegalArgumentException("Illegal value type ${value.javaClass.canonicalName} for key \"$s\"")
        }
    }
    return cv
}
