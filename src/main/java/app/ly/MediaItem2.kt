/*
 * Holds one media entry's index, name, size and frame rate as text.
 */
package app.ly

class MediaItem2 {
    var index: String = ""
    var name: String = ""
    var size: String = ""
    var frameRate: String = ""
}
