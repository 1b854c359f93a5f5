/*
 * Plain mutable holder for one configuration entry and its key/value items; toString shows only
 * key, value and items.
 */
package app.device

class ConfigEntry() {
  var key: String = ""
  var value = ""
  var label = ""
  var title = ""
  var enabled = true
  var count = 0
  var items: List<Item> = listOf()

  class Item(val key: String, val value: String)

  override fun toString(): String {
    return "[key=$key,value=$value,items=${items.joinToString()}]"
  }
}
