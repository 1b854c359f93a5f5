package contract

/**
 * The base interface for effects that can be made conditional.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@v8.b_2
sealed interface EffectBuilder : Effect {

    /**
     * Makes a conditional effect tied to the specified [booleanExpression].
     */
    @ExperimentalContract
    @v8.b_2
    infix fun implies(booleanExpression: Boolean): ConditionalEffect
}
