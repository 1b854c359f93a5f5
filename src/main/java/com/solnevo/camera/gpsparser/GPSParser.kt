/*
 * Wraps a native MP4/TS GPS reader: each public method picks a stream-type flag from the file
 * extension and passes it with the path to the native library. hasGps reduces the native answer to
 * a Boolean, and parse turns the native GPS text into a list of GpsInfo, one per pipe-separated
 * segment. Neither method keeps state, so they may be called in any order. Both catch only
 * Exception, returning false or null, so Error subclasses still propagate.
 */
package com.solnevo.camera.gpsparser

import android.util.Log
import mp4parser.Mp4ParserLib

object GPSParser {

    private fun hasGPS(path: String, isTsVideo: Int): Int = Mp4ParserLib.hasGPS(path, isTsVideo)

    private fun parserGPS(path: String, isTsVideo: Int): String = Mp4ParserLib.parserGPS(path, isTsVideo)

    /**
     * Returns true only when the native call returns exactly 1; any other value, such as 0, gives
     * false.
     */
    fun hasGps(path: String): Boolean {
        return try {
            // the native parser takes 1 for TS streams, 2 for anything else
            val isTs = if (path.endsWith(".ts", true)) 1 else 2
            println("================================判断是否gps")
            hasGPS(path, isTs) == 1
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns null when the native text is null or empty, or when anything in the block throws;
     * otherwise it returns one GpsInfo per segment, in native order.
     */
    fun parse(path: String): MutableList<GpsInfo>? {
        // The suffix test ignores case, so "clip.TS" gets 1 and "clip.mp4" gets 2.
        val isTs = if (path.endsWith(".ts", true)) 1 else 2
        try {
            Log.d("123->", "parserGPS(path)  start")
            println("======================================================================开始gps解析")
            val s = parserGPS(path, isTs)
            Log.d("123->", "parserGPS(path)=$s")
            if (s.isNullOrEmpty()) return null
            // "a|b|c" gives three segments, and a trailing pipe adds an empty final segment that
            // is still passed to GpsInfo.
            val split = s.split(Regex("\\|"))
            if (split.isEmpty()) return null
            val parserList = mutableListOf<GpsInfo>()
            // Segments are not trimmed, so any surrounding whitespace reaches GpsInfo unchanged.
            for (i in split) {
                parserList.add(GpsInfo(i))
            }
            return parserList
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Pipe-separated text in the shape parse splits, with comma-separated fields in each segment
     * and leading spaces on every segment after the first.
     */
    private val text =
        ",8,57,5,2022,5,30,A,N,E,25.076360,121.573795,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,6,2022,5,30,A,N,E,25.076372,121.573770,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,7,2022,5,30,A,N,E,25.076380,121.573753,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,8,2022,5,30,A,N,E,25.076387,121.573740,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,9,2022,5,30,A,N,E,25.076392,121.573732,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,10,2022,5,30,A,N,E,25.076395,121.573727,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,11,2022,5,30,A,N,E,25.076395,121.573730,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,12,2022,5,30,A,N,E,25.076400,121.573717,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,13,2022,5,30,A,N,E,25.076401,121.573715,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,14,2022,5,30,A,N,E,25.076401,121.573715,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,15,2022,5,30,A,N,E,25.076401,121.573715,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,16,2022,5,30,A,N,E,25.076405,121.573712,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,17,2022,5,30,A,N,E,25.076405,121.573715,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,18,2022,5,30,A,N,E,25.076407,121.573712,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,19,2022,5,30,A,N,E,25.076406,121.573715,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,20,2022,5,30,A,N,E,25.076406,121.573715,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,21,2022,5,30,A,N,E,25.076406,121.573715,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,22,2022,5,30,A,N,E,25.076410,121.573710,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,23,2022,5,30,A,N,E,25.076410,121.573708,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0|" +
                "    ,8,57,24,2022,5,30,A,N,E,25.076410,121.573708,0.000000,129.350000,-229665400,67,67,0,0,0,0,0,0"


}
