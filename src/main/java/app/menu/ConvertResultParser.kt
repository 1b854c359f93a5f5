/*
 * Turns a camera HTTP reply into a ServerApi.Response: its lines give a status code, and on
 * success any key=value lines fill a parameter map.
 */
package app.menu

import app.device.CameraHttpClient

class ConvertResultParser : CameraHttpClient.ResponseConverter<ServerApi.Response> {

    /**
     * 解析返回码
     * @param txtArr 按行拆分的返回内容
     * @return 返回码：
     *          -1 解析出错，返回不正常，首行为 709 时也为 -1；
     *          0 正确，返回正常；
     *          其余为首行的数字。
     */
    private fun parseResultCode(txtArr: List<String>): Int {
        // A reply with fewer than two lines counts as malformed, so a lone "OK" line still yields
        // -1.
        if (txtArr.size < 2) return -1

        // 判断如果是结构体错误，又不一样了
        if (txtArr[0] == "709") return -1

        // 判断是否出现OK，有的话直接判为ok
        for (i in 0 until 5) {
            val s = txtArr.getOrNull(i) ?: break
            if (s == "OK" || s == "ok") return 0
        }

        // Otherwise the first line is the code: "404" gives 404, and non-numeric text gives -1.
        return (txtArr.getOrNull(0) ?: "").toIntOrNull() ?: -1
    }

    override fun convert(content: String?): ServerApi.Response {
        if (content.isNullOrEmpty()) {
            return ServerApi.Response(-1)
        }

        val txtArr = content.split("\n")
        val code = parseResultCode(txtArr)

        println("=============onConvert code=$code")
        if (code != 0) return ServerApi.Response(code)

        // 没有用=隔开的字段时只返回状态码
        if (!content.contains("=")) return ServerApi.Response(code)

        // 解析内部所有返回内容
        val mapParams = mutableMapOf<String, String>()
        for (auxStr in txtArr) {
            if (!auxStr.contains("=")) continue

            val auxArr = auxStr.split("=")
            // Lines such as "a=b=c" are skipped; keys are trimmed but values are not, and a
            // repeated key keeps its last value.
            if (auxArr.size != 2) continue

            val key = auxArr.first().trim()
            val value = auxArr.last()
            mapParams[key] = value
        }

        return ServerApi.Response(code, mapParams)
    }
}
