package com.solnevo.camera.gpsparser.map

import com.google.android.gms.maps.model.LatLng

/**
 * Turns a camera fix into a map coordinate. The camera records WGS-84, which the map uses too, so
 * the values pass through unchanged.
 */
object Converter {

    fun convert(latitude: Double, longitude: Double): LatLng {
        return LatLng(latitude, longitude)
    }
}
