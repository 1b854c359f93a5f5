package contract

/**
 * The interface for [returns][ContractBuilder.returns] effect.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@v8.b_2
sealed interface ReturnsEffect : EffectBuilder
