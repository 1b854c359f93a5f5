/*
 * Checks how the two reply parsers read camera answers. ResponseParser reads XML replies through
 * their Status tag and other tags, and ConvertResultParser reads line replies whose first lines
 * decide success and whose key=value lines become a map.
 */
package app.ly

import app.menu.ConvertResultParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** How each camera family's replies are read: status codes, values and success */
class ReplyRulesTest {
    private val ly = ResponseParser()
    private val ms = ConvertResultParser()

    @Test
    fun lyStatusIsTheFirstStatusTagAndOnlyNegativeFails() {
        // Status -13 must come out as errorCode. With 3 in its place, code is 0, so a non-negative
        // status does not fail. HTML without a Status tag and a null reply both fail.
        val reply = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>2001</Cmd>\n<Status>-13</Status>\n</Function>"
        assertEquals(-13, ly.convert(reply).errorCode)
        assertEquals(0, ly.convert(reply.replace("-13", "3")).code)
        assertFalse(ly.convert("<html>busy</html>").success)
        assertFalse(ly.convert(null).success)
    }

    @Test
    fun lyValuesComeFromTheirTagsOnlyOnSuccess() {
        // Tag text is returned as is, CDATA content unwrapped, but with Status -1 the Value tag
        // reads empty.
        assertEquals("7", ly.convert("<?xml ?>\n<Status>0</Status>\n<Value>7</Value>").getTagValue("Value"))
        assertEquals("K3", ly.convert("<?xml ?>\n<Status>0</Status>\n<String><![CDATA[K3]]></String>").getTagValue("String"))
        assertEquals("", ly.convert("<?xml ?><Status>-1</Status><Value>7</Value>").getTagValue("Value"))
    }

    @Test
    fun msOkInTheFirstLinesIsSuccessElseTheFirstLineIsTheCode() {
        // OK on the second line marks success. Only lines with exactly one '=' enter the map, so
        // bad=line=x is dropped.
        val ok = ms.convert("0\nOK\nCamera.Menu.SD0=READY\nbad=line=x\n")
        assertTrue(ok.isSuccess())
        assertEquals(mapOf("Camera.Menu.SD0" to "READY"), ok.getMap())
        assertEquals(-11, ms.convert("-11\nStorage error\n").getCode())
        // A positive first line such as 709, a lone OK and an empty reply all give code -1.
        assertEquals(-1, ms.convert("709\n?\n").getCode())
        assertEquals(-1, ms.convert("OK").getCode())
        assertEquals(-1, ms.convert("").getCode())
    }
}
