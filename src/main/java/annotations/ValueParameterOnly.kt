/*
 * Internal marker for value parameters only, binary-retained and available since Kotlin 1.2.
 */
package annotations

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.BINARY)
@SinceKotlin("1.2")
internal annotation class ValueParameterOnly
