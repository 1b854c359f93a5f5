/*
 * Holds the CSV file name and the fixed host of the camera.
 */
package app.ly

const val CSV_FILE_NAME = "Edog.csv"
const val CAMERA_HOST = "192.168.1.254"
