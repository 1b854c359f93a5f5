/*
 * Checks that GpsInfo parses an NMEA $GPRMC sentence and the comma record written by
 * toFormatString. Degrees and minutes become signed decimal degrees, with S and W negative:
 * 3150.7800,S gives -(31 + 50.78/60) = -31.846333.
 */
package com.solnevo.camera.gpsparser

import org.junit.Assert.assertEquals
import org.junit.Test

class GpsInfoTest {

    @Test
    fun gprmcSentenceGivesDecimalDegreesAndKmPerHour() {
        val info = GpsInfo("\n\$GPRMC,085705.00,A,3150.7800,S,11711.9300,W,10.0,129.35,300522,,,A*00")
        assertEquals(listOf(2022, 5, 30, 8, 57, 5), listOf(info.year, info.month, info.day, info.hour, info.minute, info.second))
        assertEquals('A', info.status)
        assertEquals(-31.846333, info.latitude, 1e-6)
        assertEquals(-117.198833, info.longitude, 1e-6)
        // 10.0 knots times 1.852 gives 18.52 km/h.
        assertEquals(18.52f, info.speed, 1e-3f)
        assertEquals(129.35f, info.angle, 1e-3f)
    }

    @Test
    fun wholeAndHalfMinutesKeepTheirFraction() {
        val info = GpsInfo("\$GPRMC,085705.00,A,3150.0000,N,11730.5000,E,10.0,129.35,300522,,,A*00")
        assertEquals(31.833333, info.latitude, 1e-6)
        assertEquals(117.508333, info.longitude, 1e-6)
    }

    @Test
    fun gpsFileRecordReadsBackWhatWasWritten() {
        // The fields run hour, minute, second, year, month, day, status, speed, angle, latitude
        // and longitude. Speed and coordinates are taken as written, without conversion.
        val info = GpsInfo("8,57,5,2022,5,30,A,18.52,129.35,25.07636,121.573795")
        assertEquals(25.07636, info.latitude, 0.0)
        assertEquals(121.573795, info.longitude, 0.0)
        assertEquals(18.52f, info.speed, 0f)
        val again = GpsInfo(info.toFormatString())
        assertEquals(info.toString(), again.toString())
    }
}
