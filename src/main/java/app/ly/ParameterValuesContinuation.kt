/*
 * Fetches values for a list of numeric command strings. Two commands share one lazily fetched wifi
 * pair, one is read with a direct command, and all others are skipped.
 */
package app.ly

import kotlin.coroutines.Continuation

private typealias ParameterValuesContinuation = Continuation<Map<String, String>>

private fun ParameterValuesContinuation.invoke(commands: List<String>, lyCase: LyCase): Map<String, String> {
    val result = mutableMapOf<String, String>()
    var wifiInfo = "" to ""

    for (cmdStr in commands) {
        val cmd = cmdStr.toIntOrNull() ?: -1
        // Non-numeric strings are skipped, and so is a literal -1.
        if (cmd == -1) continue

        when (cmd) {
            3003 -> {
                // The pair is fetched again only while the half it needs is empty, so 3003
                // followed by 3004 calls getWifiInfoSync once.
                if (wifiInfo.first.isEmpty()) {
                    wifiInfo = lyCase.protocol.getWifiInfoSync()
                }
                result[cmdStr] = wifiInfo.first
            }
            3004 -> {
                if (wifiInfo.second.isEmpty()) {
                    wifiInfo = lyCase.protocol.getWifiInfoSync()
                }
                result[cmdStr] = wifiInfo.second
            }
            8301 -> {
                result[cmdStr] = lyCase.protocol.sendCommandSync(8301).getTagValue("Value")
            }
        }
    }
    return result
}
