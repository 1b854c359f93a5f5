/*
 * Parses one comma-separated text record into time, status, position, speed and sensor fields, all
 * within the constructor. The layout is chosen by content: a first field containing GPRMC goes to
 * formatGPRMC, exactly 11 fields go to form, and 23 or more fields are read by position. Numeric
 * fields go through lenient helpers that fall back to zero. For the GPRMC and 23-field layouts,
 * coordinates pass through Converter.convert before they are stored, while 11-field records keep
 * latitude and longitude as given. toFormatString writes fields in the same order that form reads
 * them.
 */
package com.solnevo.camera.gpsparser

import com.solnevo.camera.gpsparser.map.Converter
import java.math.BigDecimal
import java.math.RoundingMode

class GpsInfo(data: String) {

    var id = ""
    var hour = 0
    var minute = 0
    var second = 0
    var year = 0
    var month = 0
    var day = 0
    var status = ' '
    var nSind = ' '
    var eWInd = ' '

    var latitude: Double = 0.0
    var longitude: Double = 0.0

    var speed = 0f
    var angle = 0f
    var gsensorX = 0
    var gsensorY = 0
    var gsensorZ = 0

    var mHour = 0
    var mMinute = 0
    var mSecond = 0
    var mYear = 0
    var mMonth = 0
    var mDay = 0

    init {
        // Empty data leaves every field at its default, so isEmpty reports true.
        if (data.isNotEmpty()) {
            val list = data.split(",")
            println("==================================size:$data")
            // The GPRMC test runs before the size tests, so a GPRMC sentence of any length is
            // parsed as GPRMC. Other records with 12 to 22 fields leave all fields at their
            // defaults.
            if (list.first().contains("GPRMC")) {
                formatGPRMC(list)
            } else if (list.size == 11) {
                form(list)
            } else if (list.size >= 23) {
                id = list[0]
                hour = toInt(list[1])
                minute = toInt(list[2])
                second = toInt(list[3])
                year = toInt(list[4])
                month = toInt(list[5])
                day = toInt(list[6])
                status = list[7].toChar()
                nSind = list[8].toChar()
                eWInd = list[9].toChar()
                speed = toFloat(list[12])
                angle = toFloat(list[13])
                gsensorX = toInt(list[14])
                gsensorY = toInt(list[15])
                gsensorZ = toInt(list[16])
                mHour = toInt(list[17])
                mMinute = toInt(list[18])
                mSecond = toInt(list[19])
                mYear = toInt(list[20])
                mMonth = toInt(list[21])
                mDay = toInt(list[22])

                // Fields 10 and 11 hold the raw latitude and longitude. Only the converted pair is
                // stored.
                val data = Converter.convert(toDouble(list[10]), toDouble(list[11]))
                latitude = data.latitude
                longitude = data.longitude
                println("@@@@@@@@@@@@@@@@@@@@::${toDouble(list[10])} ,${toDouble(list[11])}")
            }
        }
    }

    private fun form(list: List<String>) {
        hour = toInt(list[0])
        minute = toInt(list[1])
        second = toInt(list[2])
        year = toInt(list[3])
        month = toInt(list[4])
        day = toInt(list[5])
        status = list[6].toChar()
        speed = toFloat(list[7])
        angle = toFloat(list[8])
        latitude = toDouble(list[9])
        longitude = toDouble(list[10])
    }

    private fun formatGPRMC(list: List<String>) {
        try {
            println("=========================formatGPRMC=======")
            // The time field is hhmmss with an optional fraction, e.g. "123519.00" gives 12, 35,
            // 19.
            val time = list[1].split(".").first()
            hour = toInt(time.substring(0,2))
            minute = toInt(time.substring(2,4))
            second = toInt(time.substring(4,6))

            // The date field is ddmmyy, e.g. "230324" gives day 23, month 3 and year "20"+"24" =
            // 2024.
            val date = list[9].split(".").first()
           year = toInt("20"+date.substring(4,6))
            month = toInt(date.substring(2,4))
            day = toInt(date.substring(0,2))
            status = list[2].toChar()
            // Converts knots to km/h, e.g. 10 knots becomes 18.52.
            speed = (1.852 * toFloat(list[7])).toFloat()
            angle = toFloat(list[8])

            nSind = list[4].toChar()
            eWInd = list[6].toChar()

            // NMEA coordinates are ddmm.mmmm: whole degrees are the value divided by 100
            var gpsLatitude = toDouble(list[3])
            // For example, 4807.038 gives degree 48 and minute 7.038, so the latitude is about 48
            // + 7.038/60 ≈ 48.1173.
            var degree = (gpsLatitude / 100).toInt()

            var minute  =   BigDecimal(gpsLatitude).subtract(BigDecimal(degree).multiply(BigDecimal(100)))
            var second  =   (BigDecimal(gpsLatitude).subtract(BigDecimal(degree).multiply(BigDecimal(100)))).subtract(minute).multiply(BigDecimal(60.0))
            println("=========== gpsLatitude="+gpsLatitude +"  degree="+degree+"  minute="+minute+"  second="+second)
            latitude = (BigDecimal(degree)).add((minute).divide(BigDecimal(60.0), 10, RoundingMode.HALF_EVEN)).add(second.divide(BigDecimal(3600.0),RoundingMode.HALF_EVEN)).toDouble()


            var gpsLongitude = toDouble(list[5])
            degree = (gpsLongitude / 100).toInt()
            minute  =   BigDecimal(gpsLongitude).subtract(BigDecimal(degree).multiply(BigDecimal(100)))
            second  =   (BigDecimal(gpsLongitude).subtract(BigDecimal(degree).multiply(BigDecimal(100)))).subtract(minute)  .multiply(BigDecimal(60))

            longitude = (BigDecimal(degree)).add((minute).divide(BigDecimal(60.0), 10, RoundingMode.HALF_EVEN)).add(second.divide(BigDecimal(3600.0),RoundingMode.HALF_EVEN)).toDouble()

            // The hemisphere letter only flips the sign of a positive value, so applying it to an
            // already negative value leaves it unchanged.
            if (eWInd == 'W' && longitude>0){
                longitude = -longitude
            }
            if (nSind == 'S' && latitude>0){
                latitude = -latitude
            }
            println("=========== gpsLatitude="+gpsLatitude +"  latitude="+latitude+  "  gpsLongitude="+gpsLongitude+"  longitude="+longitude)
            val data = Converter.convert(latitude, longitude)
            latitude = data.latitude
            longitude = data.longitude
        }catch (e:Exception){
            // A short field makes substring throw, and a missing field makes the list index throw.
            // Fields assigned before the failure keep their values, and later ones stay at their
            // defaults.
            e.printStackTrace()
        }
    }

    /**
     * An empty field becomes a space. single() throws when the field has more than one character,
     * and outside formatGPRMC that exception reaches the constructor's caller.
     */
    private fun String.toChar(): Char {
        if (isEmpty()) {
            return ' '
        }
        return this.toCharArray().single()
    }

    // Lenient parsing: malformed fields become zero
    private fun toDouble(value: String): Double {
        return value.toDoubleOrNull() ?: 0.0
    }

    private fun toFloat(value: String): Float {
        return value.toFloatOrNull() ?: 0f
    }

    private fun toInt(value: String): Int {
        return value.toIntOrNull() ?: 0
    }

    /**
     * A zero coordinate pair counts as no fix, including a real position at 0,0 or any parse that
     * left both fields at zero.
     */
    val isEmpty: Boolean
        get() = latitude == 0.0 && longitude == 0.0

    fun toFormatString(): String {
        return "$hour,$minute,$second,$year,$month,$day,$status,$speed,$angle,$latitude,$longitude"
    }

    override fun toString(): String {
        return "GpsInfo(id='$id', hour=$hour, minute=$minute, second=$second, year=$year, month=$month, day=$day, status=$status, nSind=$nSind, eWInd=$eWInd, latitude=$latitude, longitude=$longitude, speed=$speed, angle=$angle, gsensorX=$gsensorX, gsensorY=$gsensorY, gsensorZ=$gsensorZ, mHour=$mHour, mMinute=$mMinute, mSecond=$mSecond, mYear=$mYear, mMonth=$mMonth, mDay=$mDay)"
    }


}
