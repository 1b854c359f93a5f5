package cn.renvofen.kyt.ui.camera

import live.player.LivePlayerListener

/**
 * Every LivePlayerListener event is ignored, muting included.
 */
class NoOpCallback : LivePlayerListener {
    override fun start() {}
    override fun stop() {}
    override fun setMuted(muted: Boolean) {}
}
