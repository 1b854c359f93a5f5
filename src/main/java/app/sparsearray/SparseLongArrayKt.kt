/*
 * Kotlin-style helpers for android.util.SparseLongArray: lookup with defaults, membership and
 * emptiness checks, key and value iterators, merging, removal by key and value, and indexed
 * assignment. Each helper that walks entries goes by index through keyAt and valueAt.
 */
package app.sparsearray

import android.os.Build
import android.util.SparseLongArray
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.getOrDefault(key: Int, defaultValue: Long): Long {
    return this.get(key, defaultValue)
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.getOrElse(key: Int, defaultValue: () -> Long): Long {
    // The default lambda runs only when the key is absent, so a stored value is returned even when
    // it equals what the default would give.
    val index = indexOfKey(key)
    return if (index >= 0) this.valueAt(index) else defaultValue()
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.containsKey(key: Int): Boolean {
    return this.indexOfKey(key) >= 0
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.containsValue(value: Long): Boolean {
    // Searches the stored values, so the cost grows with the size of the array.
    return this.indexOfValue(value) >= 0
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.hasKey(key: Int): Boolean {
    return this.indexOfKey(key) >= 0
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.isEmpty(): Boolean {
    return this.size() == 0
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.isNotEmpty(): Boolean {
    return this.size() != 0
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.keyIterator(): IntIterator = object : IntIterator() {
    var index = 0

    // The iterator keeps a position, not a snapshot, so it reads size() and each key from the
    // array as it is at that moment.
    override fun hasNext(): Boolean = index < size()

    override fun nextInt(): Int = this@keyIterator.keyAt(index ++)
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.valueIterator(): LongIterator = object : LongIterator() {
    var index = 0

    override fun hasNext(): Boolean = index < size()

    override fun nextLong(): Long = this@valueIterator.valueAt(index ++)
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline operator fun SparseLongArray.plus(other: SparseLongArray): SparseLongArray {
    // The capacity is only a starting hint. Because other is put last, its value wins on a shared
    // key, so {1→5} + {1→9, 2→3} gives {1→9, 2→3}.
    val new = SparseLongArray(size() + other.size())
    new.putAll(this)
    new.putAll(other)
    return new
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.remove(key: Int, value: Long): Boolean {
    val index = indexOfKey(key)
    // An entry is removed only when both the key and its value match, so {4→7}.remove(4, 8)
    // returns false and keeps the entry.
    return if (index >= 0 && value == valueAt(index)) {
        removeAt(index)
        true
    } else {
        false
    }
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.forEach(action: (Int, Long) -> Unit) {
    for (i in 0 until size()) action(keyAt(i), valueAt(i))
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline fun SparseLongArray.size(): Int {
    // Kotlin prefers a member over an extension, so this calls SparseLongArray.size and does not
    // recurse.
    return this.size()
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
fun SparseLongArray.putAll(array: SparseLongArray) {
    for (i in 0 until array.size()) put(array.keyAt(i), array.valueAt(i))
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
inline operator fun SparseLongArray.set(key: Int, value: Long) {
    // Allows the array[key] = value syntax; put replaces any value already stored for the key.
    this.put(key, value)
}
