package contract

/**
 * Declares a function contract.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@ContractsDsl
@InlineOnly
public fun contract(builder: ContractBuilder.() -> Unit): Unit {}
