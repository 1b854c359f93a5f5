package app.ly

import kotlinx.coroutines.Deferred

/**
 * Suspends until the upload's deferred result completes and returns its text.
 */
internal suspend fun uploadFwFileResultWait(result: Deferred<String>):String {
    return result.await()
}
