/*
 * Internal marker for functions and properties, stored in class files and invisible to reflection.
 */
package annotations

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.BINARY)
internal annotation class FunctionOrProperty
