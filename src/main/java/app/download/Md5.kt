/*
 * Streams a file through MD5 in 1024-byte chunks and returns the digest as lowercase hex, or an
 * empty string when any exception occurs.
 */
package app.download

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

fun File.md5(): String {
    var fis: FileInputStream? = null
    try {
        val digest = MessageDigest.getInstance("MD5")
        fis = FileInputStream(this)
        val buffer = ByteArray(1024)
        var len = fis.read(buffer)
        while (len > 0) {
            digest.update(buffer, 0, len)
            len = fis.read(buffer)
        }
        val builder = StringBuilder()
        for (bytes in digest.digest()) {
            // Masking gives 0..255 and short values are zero-padded, so 0x0A becomes "0a" and the
            // 16 bytes give 32 characters.
            val toHexString = (0xFF and bytes.toInt()).toString(16)
            if (toHexString.length < 2) {
                builder.append(0)
            }
            builder.append(toHexString)
        }
        return builder.toString()
    } catch (e: Exception) {
    } finally {
        try {
            fis?.close()
        } catch (ignored: Exception) {
        }
    }
    // Reached only after an exception was swallowed above.
    return ""
}
