/*
 * Snapshot of a camera's recording status and settings. The getter functions return the matching
 * properties unchanged.
 */
package app.device

data class WorkState(
    val mode: String,
    val recording: Boolean,
    val recTime: Int,
    val hasSdcard: Boolean,
    val res:String,
    val isEMRRecording: Boolean = false,
    val version: String = "",
    val isMultiCam: Boolean = false,
) {
    fun getModeValue(): String = mode
    fun getResValue(): String = res
    fun isRecordingFlag(): Boolean = recording
    fun getRecTimeValue(): Int = recTime
    fun isEmrRecordingFlag(): Boolean = isEMRRecording
}
