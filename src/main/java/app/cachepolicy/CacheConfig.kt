/*
 * Runtime-visible annotation carrying a CacheType, which defaults to HASH_MAP.
 */
package app.cachepolicy

@Retention(AnnotationRetention.RUNTIME)
annotation class CacheConfig(val cache: CacheType = CacheType.HASH_MAP)
