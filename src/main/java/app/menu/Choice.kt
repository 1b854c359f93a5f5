/*
 * Holds one menu option's id and its display title, both read-only.
 */
package app.menu

class Choice(private val id: String, private val title: String) {

    fun getId(): String {
        return id
    }

    fun getTitle(): String {
        return title
    }

}
