package app.menu

/**
 * Holds one menu item's id, title, selected value and Choice options.
 */
class MenuEntry {
    var id: String = ""
    var title: String = ""
    var selected: String = ""
    var children: Array<Choice> = arrayOf()
}
