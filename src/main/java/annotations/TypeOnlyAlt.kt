/*
 * Internal marker for type usages only, binary-retained and therefore absent at runtime.
 */
package annotations

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.TYPE)
internal annotation class TypeOnlyAlt
