/*
 * Wraps the raw response text in a Response, with code -1 for null or empty content and 0
 * otherwise.
 */
package app.ly

import app.device.CameraHttpClient

class StatusParser : CameraHttpClient.ResponseConverter<LyProtocol.Response> {
    override fun convert(content: String?): LyProtocol.Response {
        if (content.isNullOrEmpty()) {
            return LyProtocol.Response("", -1)
        }
        return LyProtocol.Response(content, 0)
    }
}
