/*
 * Each iterator pulls source elements one at a time, maps each through transformer, and walks the
 * resulting inner iterator before moving to the next element.
 */
package app.sequence

// 先转换、再把每个结果展开成元素的序列
internal class FlatMapSequence<T, R, E>(
    private val sequence: ItemSequence<T>,
    private val transformer: (T) -> R,
    private val iterator: (R) -> Iterator<E>
) : ItemSequence<E> {
    override fun iterator(): Iterator<E> = object : Iterator<E> {
        val source = sequence.iterator()
        var current: Iterator<E>? = null

        override fun hasNext(): Boolean {
            // Loops past inner iterators that are empty. A source whose elements all expand to
            // nothing therefore ends with hasNext false.
            while (current?.hasNext() != true) {
                if (!source.hasNext()) return false
                // transformer runs lazily, once per source element, only when the previous inner
                // iterator is used up.
                current = iterator(transformer(source.next()))
            }
            return true
        }

        override fun next(): E {
            // Calling hasNext here fills current, so next() works without a prior hasNext call.
            if (!hasNext()) throw NoSuchElementException()
            return current!!.next()
        }
    }
}
