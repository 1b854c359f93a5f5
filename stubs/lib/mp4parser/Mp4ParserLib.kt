/*
 * Stand-in for the native library libmp4Parser-lib (GPSParser's hasGPS / parserGPS), which reads
 * a GPS track embedded in the camera's MP4 or TS files. It is not to be had here: this stand-in
 * finds no embedded track, so the player and the downloader fall back to the gps_ and NMEA files.
 */
package mp4parser

object Mp4ParserLib {

    /** 1 when the video holds a GPS track; isTsVideo is 1 for TS streams, 2 for anything else */
    fun hasGPS(path: String, isTsVideo: Int): Int = 0

    /** The track's records joined by "|", or "" when there is none */
    fun parserGPS(path: String, isTsVideo: Int): String = ""
}
