/*
 * Parses response text with Gson and hands the tree, or null if parsing throws, to the supplied
 * function, which builds the result.
 */
package app.ly

import com.google.gson.JsonParser
import app.device.CameraHttpClient
import com.google.gson.JsonElement

open class JsonConverter<T : Any> (private val convert: (JsonElement?) ->T) : CameraHttpClient.ResponseConverter<T> {
    override fun convert(content: String?): T {
        return convert.invoke(
            try {
                JsonParser.parseString(content)
            } catch (e: Exception){
                null
            }
        )
    }
}
