package contract

/**
 * The interface for a function contract declaration builder.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@v8.b_2
sealed interface ContractBuilder {

    /**
     * The returned effects extend EffectBuilder, so they can be made conditional with implies.
     */
    @v8.b_2
    fun returns(): ReturnsEffect

    @v8.b_2
    fun returns(value: Any?): ReturnsEffect

    @v8.b_2
    fun returnsNotNull(): ReturnsNotNullEffect
    /**
     * Describes how the specified [lambda] is invoked, as given by [kind].
     */
    @v8.b_2
    fun <R> callsInPlace(lambda: Function<R>, kind: InvocationKind = InvocationKind.UNKNOWN) : SimpleEffect
}
