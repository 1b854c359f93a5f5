package contract

/**
 * The effect returned by [EffectBuilder.implies].
 */
@SinceKotlin("1.3")
@ExperimentalContract
@ContractsDsl
sealed interface ConditionalEffect : Effect
