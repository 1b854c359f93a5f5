/*
 * Internal marker for type parameter declarations only, with binary retention that hides it from
 * reflection.
 */
package annotations

@Target(AnnotationTarget.TYPE_PARAMETER)
@Retention(AnnotationRetention.BINARY)
internal annotation class TypeParameterOnly
