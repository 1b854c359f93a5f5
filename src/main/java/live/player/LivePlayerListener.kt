/*
 * Handed to IjkLivePlayerView by createEventView to receive start, stop and mute calls.
 */
package live.player

interface LivePlayerListener {
    fun start()
    fun stop()
    fun setMuted(muted: Boolean)
}
