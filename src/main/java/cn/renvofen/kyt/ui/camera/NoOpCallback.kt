package cn.renvofen.kyt.ui.camera

import media.MediaCallback

/**
 * Every MediaCallback event is ignored, muting included.
 */
class NoOpCallback : MediaCallback {
    override fun start() {}
    override fun stop() {}
    override fun setMuted(muted: Boolean) {}
}
