package contract

/**
 * The interface for [returnsNotNull][ContractBuilder.returnsNotNull] effect.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@ContractsDsl
sealed interface ReturnsNotNullEffect : EffectBuilder
