package app.menu

class ServerEntry {
    var address: String = ""
    var user: String = ""
    var path: String = ""
    /**
     * Never null; an entry with no children holds an empty array.
     */
    var children: Array<Choice> = arrayOf()
}
