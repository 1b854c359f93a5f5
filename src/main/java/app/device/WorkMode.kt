/*
 * Pairs an integer key (default -1) with a text value.
 */
package app.device

/**
 * 工作模式
 *
 */
class WorkMode(val key: Int = -1, val value: String = "") {
    override fun toString(): String = "WorkMode(key=$key,value=$value)"
}
