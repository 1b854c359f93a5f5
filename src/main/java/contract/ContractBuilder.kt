package contract

/**
 * The interface for a function contract declaration builder.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@ContractsDsl
sealed interface ContractBuilder {

    /**
     * The returned effects extend EffectBuilder, so they can be made conditional with implies.
     */
    @ContractsDsl
    fun returns(): ReturnsEffect

    @ContractsDsl
    fun returns(value: Any?): ReturnsEffect

    @ContractsDsl
    fun returnsNotNull(): ReturnsNotNullEffect
    /**
     * Describes how the specified [lambda] is invoked, as given by [kind].
     */
    @ContractsDsl
    fun <R> callsInPlace(lambda: Function<R>, kind: InvocationKind = InvocationKind.UNKNOWN) : SimpleEffect
}
