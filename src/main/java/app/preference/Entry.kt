/*
 * A choice with a shown name and a stored value string.
 */
package app.preference

data class Entry(var name: String, val value: String)
