/*
 * Declares a header item that has a title and an empty key.
 */
package app.preference

class TitlePreference(title: String) : DialogItem(title, "")
