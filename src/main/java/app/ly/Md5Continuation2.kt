/*
 * Same md5 lookup as the first upload variant, but its continuation allows null.
 */
package app.ly

import app.download.md5
import java.io.File
import kotlin.coroutines.Continuation

private typealias UpLoadFile2Md5Continuation = Continuation<String?>

private suspend fun UpLoadFile2Md5Continuation.invoke(file: File): String {
    return file.md5()
}
