/*
 * Lazily applies a function to each element of another ItemSequence; flatMap hands the original
 * source and function, not this wrapper, to FlatMapSequence.
 */
package app.sequence

// 对每个元素应用 transformer 的序列
internal class TransformingSequence<T, R>
constructor(
    private val sequence: ItemSequence<T>,
    private val transformer: (T) -> R
) : ItemSequence<R> {
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        val iterator = sequence.iterator()
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): R {
            // The transformer runs once per next call, so iterating again runs it again.
            return transformer(iterator.next())
        }
    }

    // 把转换结果再展开成元素
    fun <E> flatMap(iterator: (R) -> Iterator<E>): ItemSequence<E> =
        FlatMapSequence(sequence, transformer, iterator)
}
