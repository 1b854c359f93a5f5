/*
 * Immutable preview flags; both flags default to false, and camera id and image size default to
 * -1.
 */
package app.ly

data class PreviewState(
    val stopCarEnable: Boolean = false,
    val gpsEnable: Boolean = false,
    val cameraId: Int = -1,
    val cameraImageSize: Int = -1,
    val isEmrRecording: Boolean = false
)
