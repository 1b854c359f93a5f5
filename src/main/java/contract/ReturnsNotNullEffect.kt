package contract

/**
 * The interface for [returnsNotNull][ContractBuilder.returnsNotNull] effect.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@v8.b_2
sealed interface ReturnsNotNullEffect : EffectBuilder
