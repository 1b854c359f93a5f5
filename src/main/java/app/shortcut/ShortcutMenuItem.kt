package app.shortcut

/**
 * 快捷菜单项：参数键、显示名、可选项及当前值
 */
class ShortcutMenuItem(
    val key: String,
    val title: String,
    val options: Array<String>,
    var value: String
)
