/*
 * Plays the photo or the video sound from a SoundPool that is built on first use. The first call
 * for a sound starts loading it, and the load listener plays it once loading finishes. Later calls
 * play it at once if soundLoaded is set. The soundLoaded flag and the pool's single load listener
 * are shared by both sounds. Volume is 0.3 when the media stream is above half its maximum and 0.5
 * otherwise, e.g. 8 of 15 gives 0.53, so 0.3.
 */
package camera

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import cn.renvofen.kyt.R

class SoundPlayer {
    private var soundPool: SoundPool? = null
    /**
     * Shared by both sounds; loading either one clears it until that load completes.
     */
    private var soundLoaded = false
    private var photoSoundId = -1
    private var videoSoundId = -1

    /**
     * Creates the pool on first access and caches it in soundPool.
     */
    private val pool
        get() = soundPool ?: SoundPool.Builder().build().also { soundPool = it }

    fun playPhotoSound(context: Context) {
        val soundPool = pool
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val loud = (volume.toFloat() / maxVolume) > 0.5f
        if (photoSoundId == -1) {
            soundLoaded = false
            photoSoundId = soundPool.load(context, R.raw.photo_sound, 0)
            // Replaces any earlier load listener and plays the sound once loading completes. On
            // this first call the check below normally finds soundLoaded cleared, so the sound is
            // played once and not twice.
            soundPool.setOnLoadCompleteListener { _, _, _ ->
                soundLoaded = true
                soundPool.play(
                    photoSoundId,
                    if (loud) 0.3f else 0.5f,
                    if (loud) 0.3f else 0.5f,
                    1,
                    0,
                    1.0f
                )
            }
        }
        if (soundLoaded) {
            // Arguments are left and right volume, priority 1, loop 0 for a single play, and rate
            // 1.0.
            soundPool.play(
                photoSoundId,
                if (loud) 0.3f else 0.5f,
                if (loud) 0.3f else 0.5f,
                1,
                0,
                1.0f
            )
        }
    }

    fun playVideoSound(context: Context) {
        val soundPool = pool
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val loud = (volume.toFloat() / maxVolume) > 0.5f
        // Same load-then-play steps as the photo sound, using the shared flag and listener.
        if (videoSoundId == -1) {
            soundLoaded = false
            videoSoundId = soundPool.load(context, R.raw.video_sound, 0)
            soundPool.setOnLoadCompleteListener { _, _, _ ->
                soundLoaded = true
                soundPool.play(
                    videoSoundId,
                    if (loud) 0.3f else 0.5f,
                    if (loud) 0.3f else 0.5f,
                    1,
                    0,
                    1.0f
                )
            }
        }
        if (soundLoaded) {
            soundPool.play(
                videoSoundId,
                if (loud) 0.3f else 0.5f,
                if (loud) 0.3f else 0.5f,
                1,
                0,
                1.0f
            )
        }
    }

    /**
     * Releases the pool; the field and the stored sound ids still refer to it afterwards.
     */
    fun release() {
        soundPool?.release()
    }
}
