package contract

/**
 * The base interface for all contract effects.
 *
 * @see SimpleEffect
 * @see ConditionalEffect
 */
@SinceKotlin("1.3")
@ExperimentalContract
@ContractsDsl
sealed interface Effect
