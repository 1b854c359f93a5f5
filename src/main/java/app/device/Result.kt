/*
 * Wraps an optional payload with a success flag and a numeric code; by default it reports failure
 * with code -1.
 */
package app.device

class Result<T>(val data: T?, val success:Boolean=false, val code:Int=-1)
