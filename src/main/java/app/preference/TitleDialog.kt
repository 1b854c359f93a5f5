package app.preference

/**
 * Item that only carries a title. key keeps its default.
 */
class TitleDialog(title: String) : DialogItem(title = title) {

}
