/*
 * Marker for functions, properties and constructors; binary retention keeps it in class files but
 * hidden from reflection.
 */
package annotations

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.CONSTRUCTOR)
@Retention(AnnotationRetention.BINARY)
internal annotation class CallableWithConstructor
