/*
 * Returns the md5 of a firmware file, called with an update continuation as receiver.
 */
package app.ly

import app.download.md5
import java.io.File
import kotlin.coroutines.Continuation

private typealias UpdateFirmwareMd5Continuation = Continuation<String>

private suspend fun UpdateFirmwareMd5Continuation.invoke(file: File): String {
    return file.md5()
}
