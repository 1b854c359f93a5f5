/*
 * Subclasses JsonConverter without adding members, passing the Gson-element-to-T mapping function
 * straight through.
 */
package app.ly

/**
 * The function receives a nullable JsonElement, so it must handle null itself.
 */
class JsonCommandConverter<T : Any>(converter: (com.google.gson.JsonElement?) -> T): JsonConverter<T>(converter)
