/*
 * Gives ExoPlayer a factory whose every call returns a new array holding only a WAV extractor.
 */
package app.player2

import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.extractor.wav.WavExtractor

class WavExtractorFactory : ExtractorsFactory {
    override fun createExtractors(): Array<Extractor> {
        return arrayOf<Extractor>(WavExtractor())
    }
}
