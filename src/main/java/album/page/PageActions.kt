package album.page

/**
 * Action codes handled by performAction.
 */
object PageActions {
    const val DELETE = 1
    const val DELETE_SCOPED = 2
    const val SHARE = 3
}
