package contract

/**
 * The base interface for all contract effects.
 *
 * @see SimpleEffect
 * @see ConditionalEffect
 */
@SinceKotlin("1.3")
@ExperimentalContract
@v8.b_2
sealed interface Effect
