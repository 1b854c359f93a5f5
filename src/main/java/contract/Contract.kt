package contract

/**
 * Declares a function contract.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@v8.b_2
@v8.f_2
public fun contract(builder: ContractBuilder.() -> Unit): Unit {}
