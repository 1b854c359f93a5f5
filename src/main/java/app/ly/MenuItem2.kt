/*
 * Holds one menu command, its display name and its selectable options.
 */
package app.ly

class MenuItem2 {
    var cmd = ""
    var name = ""
    var options = emptyList<MenuOption>()

    class MenuOption(val index: String, val name: String)
}
