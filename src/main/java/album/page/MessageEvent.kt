/*
 * Plain EventBus payload. AlbumPageFragment reloads on message "0".
 */
package album.page

data class MessageEvent(val message: String)
