package contract

/**
 * The effect returned by [EffectBuilder.implies].
 */
@SinceKotlin("1.3")
@ExperimentalContract
@v8.b_2
sealed interface ConditionalEffect : Effect
