/*
 * Converts a JSON response body from the camera HTTP client into a FirmwareFileBean with id,
 * model, description, update time, download URL and hash.
 */
package app.ly

import org.json.JSONObject

import app.device.CameraHttpClient
import app.download.FirmwareFileBean

class FirmwareInfoParser : CameraHttpClient.ResponseConverter<FirmwareFileBean> {
    override fun convert(content: String?): FirmwareFileBean {
        // A null or empty body gives a default bean, never null.
        if (content.isNullOrEmpty()) return FirmwareFileBean()
        
        val info = FirmwareFileBean()
        try {
            val json = JSONObject(content)
            // The opt getters return 0 or an empty string for missing keys instead of throwing.
            info.id = json.optInt("id")
            info.firmwareModel = json.optString("firmwareModel")
            info.description = json.optString("description")
            info.updateTime = json.optInt("updateTime")
            info.downloadUrl = json.optString("downloadUrl")
            info.firmwareHash = json.optString("firmwareHash")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return info
    }
}
