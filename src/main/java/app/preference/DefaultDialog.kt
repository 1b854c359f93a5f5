/*
 * A DialogItem with an empty key and, by default, an empty title.
 */
package app.preference

class DefaultDialog(title: String = "") : DialogItem(title, "") {


}
