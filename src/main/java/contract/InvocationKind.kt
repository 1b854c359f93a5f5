package contract

/**
 * Represents the possible number of invocations of a lambda expression in the [ContractBuilder.callsInPlace] contract.
 *
 * @property AT_MOST_ONCE Denotes that the lambda expression is invoked at most one time.
 * @property AT_LEAST_ONCE Denotes that the lambda expression is invoked one or more times.
 * @property EXACTLY_ONCE Denotes that the lambda expression is invoked exactly one time.
 */
@SinceKotlin("1.3")
@ExperimentalContract
@ContractsDsl
public enum class InvocationKind
{
   // UNKNOWN is the callsInPlace default: the lambda is called in place, with no promise about how
   // many times.
   @ContractsDsl AT_MOST_ONCE,
   @ContractsDsl AT_LEAST_ONCE,
   @ContractsDsl EXACTLY_ONCE,
   @ContractsDsl UNKNOWN
}
