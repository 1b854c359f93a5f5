package contract

/**
 * The interface for [returns][ContractBuilder.returns] effect.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@ContractsDsl
sealed interface ReturnsEffect : EffectBuilder
