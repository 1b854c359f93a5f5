/*
 * FlatMapSequence implements this and takes a fresh source iterator on every iterator() call.
 */
package app.sequence

// 可多次迭代的元素序列
interface ItemSequence<out T> {
    operator fun iterator(): Iterator<T>
}
