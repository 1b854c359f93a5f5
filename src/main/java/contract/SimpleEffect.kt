/*
 * Sealed subtype of Effect, the type returned by ContractBuilder.callsInPlace.
 */
package contract

@SinceKotlin("1.3")
@ExperimentalContract
@ContractsDsl
sealed interface SimpleEffect : Effect
