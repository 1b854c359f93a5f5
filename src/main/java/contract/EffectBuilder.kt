package contract

/**
 * The base interface for effects that can be made conditional.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@ContractsDsl
sealed interface EffectBuilder : Effect {

    /**
     * Makes a conditional effect tied to the specified [booleanExpression].
     */
    @ExperimentalContract
    @ContractsDsl
    infix fun implies(booleanExpression: Boolean): ConditionalEffect
}
