package app.ly

import ab.JsonParser
import app.device.CameraHttpClient
import db.JsonElement

open class JsonConverter<T : Any> (private val convert: (JsonElement?) ->T) : CameraHttpClient.ResponseConverter<T> {
    /**
     * Parse failures pass null to convert instead of throwing, so convert must accept null.
     */
    override fun convert(content: String?): T {
        return convert.invoke(
            try {
                JsonParser.parse(content)
            } catch (e: Exception){
                null
            }
        )
    }
}
