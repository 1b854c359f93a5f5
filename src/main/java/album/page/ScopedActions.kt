/*
 * Holds one code equal in value to PageActions.DELETE_SCOPED.
 */
package album.page

object ScopedActions {
    const val DELETE_SCOPED_CODE = 2
}
