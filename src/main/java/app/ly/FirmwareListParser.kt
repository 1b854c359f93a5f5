/*
 * Turns a JSON array text into firmware beans, one bean per array element and in array order. A
 * parse failure anywhere gives an empty list rather than a partial one.
 */
package app.ly

import org.json.JSONArray

import app.device.CameraHttpClient
import app.download.FirmwareFileBean

class FirmwareListParser : CameraHttpClient.ResponseConverter<List<FirmwareFileBean>> {
    override fun convert(content: String?): List<FirmwareFileBean> {
        // Null, empty or invalid content gives an empty list. Missing keys give 0 or "" through
        // the opt getters.
        if (content.isNullOrEmpty()) return emptyList()
        return try {
            val array = JSONArray(content)
            List(array.length()) {
                // getJSONObject throws if an element is not an object. The catch below then drops
                // every bean, including those already built.
                val json = array.getJSONObject(it)
                // The arguments are positional and must follow the constructor's field order.
                // Because every value is passed explicitly, a missing "id" or "updateTime" gives 0
                // and not the bean's default of -1.
                FirmwareFileBean(
                    json.optInt("id"),
                    json.optString("firmwareModel"),
                    json.optString("description"),
                    json.optInt("updateTime"),
                    json.optString("downloadUrl"),
                    json.optString("firmwareHash"),
                    json.optString("deviceName"),
                    json.optString("deviceMid"),
                    json.optString("deviceVersion")
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The caller cannot tell a failed parse from an empty array.
            emptyList()
        }
    }
}
