package app.album

/**
 * 分组标题
 *
 * @param title 标题名称
 */
class GroupTitle(val title: String) {
    /**
     * Shows the bare title wherever this object is turned into text.
     */
    override fun toString(): String {
        return title
    }
}
