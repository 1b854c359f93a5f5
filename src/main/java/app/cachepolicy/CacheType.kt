/*
 * Three cache choices, and DEFAULT names HASH_MAP, the same value CacheConfig defaults to.
 */
package app.cachepolicy

enum class CacheType {
	SPARSE_ARRAY,
	HASH_MAP,
	NO_CACHE;

	companion object {
		val DEFAULT: CacheType = HASH_MAP
	}
}
