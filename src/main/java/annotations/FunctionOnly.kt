/*
 * Internal marker for functions only, kept in class files but not visible through reflection.
 */
package annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
internal annotation class FunctionOnly
