/*
 * Internal marker usable only on type usages, retained in binaries but not at runtime.
 */
package annotations

@Target(AnnotationTarget.TYPE)
@Retention(AnnotationRetention.BINARY)
internal annotation class TypeOnly
