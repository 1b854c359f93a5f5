/*
 * Turns a raw body into a LyProtocol.Response. Null gives empty content with status -1, and
 * non-XML text is kept with status -1. For XML, a negative Status is kept and any other value, or
 * a missing one, becomes 0. The companion helpers read Cmd or Status, returning -1 when it is
 * absent or non-numeric.
 */
package app.ly

import app.device.CameraHttpClient

class ResponseParser : CameraHttpClient.ResponseConverter<LyProtocol.Response> {

    override fun convert(content: String?): LyProtocol.Response = parseStatusResponse(content)

    fun parseStatusResponse(source:String?) : LyProtocol.Response{
        if(source == null){
            return LyProtocol.Response("",-1)
        }
        if(!source.startsWith("<?xml")){
            return LyProtocol.Response(source,-1)
        }
        val status = source.substringBetween("<Status>","</Status>").toIntOrNull()?.let { if (it < 0) it else 0 } ?: 0
        // Tags separated by a single space are put on separate lines.
        val content = source.replace("> <",">\n<")
        return LyProtocol.Response(content,status)
    }

    companion object {
        @JvmStatic
        fun parseCmdCode(str: String?): Int {
            if (str.isNullOrEmpty()) return -1
            return str.substringBetween("<Cmd>", "</Cmd>").toIntOrNull() ?: -1
        }

        @JvmStatic
        fun parseStatusCode(str: String?): Int {
            if (str.isNullOrEmpty()) return -1
            return str.substringBetween("<Status>", "</Status>").toIntOrNull() ?: -1
        }
    }
}
