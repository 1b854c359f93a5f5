/*
 * Immutable description of a device; needUpdateFW defaults to an empty list.
 */
package app.device

data class DeviceInfo2(
    val version: String,
    val mode: String,
    val name: String,
    val chip: ChipType,
    val needUpdateFW: List<String> = listOf())
