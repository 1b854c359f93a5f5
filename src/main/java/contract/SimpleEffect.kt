package contract

/**
 * Extends Effect but not EffectBuilder, so implies cannot be applied.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@v8.b_2
sealed interface SimpleEffect : Effect
