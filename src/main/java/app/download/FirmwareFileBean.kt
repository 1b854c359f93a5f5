/*
 * Mutable firmware record whose defaults, -1 for numbers and empty strings for text, allow
 * building it without arguments.
 */
package app.download

data class FirmwareFileBean(
    var id: Int = -1,
    var firmwareModel: String = "",
    var description: String = "",
    var updateTime: Int = -1,
    var downloadUrl: String = "",
    var firmwareHash: String = "",
    var deviceName: String = "",
    var deviceMid: String = "",
    var deviceVersion: String = "",
)
