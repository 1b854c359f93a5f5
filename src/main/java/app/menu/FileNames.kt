/*
 * Holds a shared file name constant, here the Edog CSV file name.
 */
package app.menu

object FileNames {
    const val EDOG_FILE_NAME = "Edog.csv"
}
