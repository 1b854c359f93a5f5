/*
 * Returns the text between the first s and the next e, e.g. "<a>5</a>" gives "5", or an empty
 * string if either is missing.
 */
package app.ly

fun String.substringBetween(s:String,e:String) : String {
    val leftIndex = indexOf(s)
    if(leftIndex == -1){
        return ""
    }

    val rightIndex = indexOf(e,leftIndex)
    if(rightIndex == -1){
        return ""
    }
    return substring(leftIndex + s.length , rightIndex)
}

fun LyProtocol.Response.toBody() : LyProtocol.XmlResponse = LyProtocol.XmlResponse(content)
