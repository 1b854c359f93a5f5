/*
 * Internal marker for type parameters only, kept in class files but not visible at runtime.
 */
package annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.TYPE_PARAMETER)
internal annotation class TypeParameterOnlyAlt
