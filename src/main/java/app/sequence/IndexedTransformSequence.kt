/*
 * Lazily maps another ItemSequence, giving the transformer each element's zero-based position;
 * every new iterator counts from 0.
 */
package app.sequence

// 转换时把元素的位置索引一并交给 transformer 的序列
internal class IndexedTransformSequence<T, R>(
    private val sequence: ItemSequence<T>,
    private val transformer: (index: Int, T) -> R,
) : ItemSequence<R> {
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        val iterator = sequence.iterator()
        var index = 0
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): R {
            // The post-increment wraps past Int.MAX_VALUE to a negative number, which is how
            // overflow is detected.
            val current = index++
            // 索引超出 Int 范围时报错
            if (current < 0) throw ArithmeticException("Index overflow")
            return transformer(current, iterator.next())
        }
    }
}
