/*
 * Looks up camera values for numeric parameter codes and returns a map keyed by the original code
 * strings; unknown or non-numeric codes get no entry.
 */
package app.menu

// 按参数码读取取值，WiFi 信息为空时才向相机请求
internal class GetParameterValuesContinuation(
    private val keys: List<String>,
    private val mscase: MSCase,
) {
    suspend operator fun invoke() = mutableMapOf<String, String>().also { out ->
        var wifiInfo = "" to ""
        keys.forEach { k ->
            val code = k.toIntOrNull() ?: -1
            when {
                code == -1 -> {}
                code == 3003 -> {
                    // The Wi-Fi pair is kept across keys, so asking for both 3003 and 3004
                    // normally costs one request.
                    if (wifiInfo.first.isEmpty()) wifiInfo = mscase.clientOf().getWifiInfo()
                    out[k] = wifiInfo.first
                }

                code == 3004 -> {
                    if (wifiInfo.second.isEmpty()) wifiInfo = mscase.clientOf().getWifiInfo()
                    out[k] = wifiInfo.second
                }

                code == 8301 -> {
                    out[k] = "${mscase.clientOf().getSdcardInfo().get("")}"
                }
            }
        }
    }
}
