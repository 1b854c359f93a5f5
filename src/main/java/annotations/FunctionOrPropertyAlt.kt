/*
 * Internal marker for functions and properties, with binary retention, so runtime reflection
 * cannot see it.
 */
package annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
internal annotation class FunctionOrPropertyAlt
