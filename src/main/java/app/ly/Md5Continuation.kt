/*
 * Returns the md5 of the given file, called with an upload continuation as receiver.
 */
package app.ly

import app.download.md5
import java.io.File
import kotlin.coroutines.Continuation

private typealias UpLoadFileMd5Continuation = Continuation<String>

private suspend fun UpLoadFileMd5Continuation.invoke(file: File): String {
    return file.md5()
}
