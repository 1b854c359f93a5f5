/*
 * Stand-in for the Google Maps model classes (com.google.android.gms:play-services-maps, package
 * com.google.android.gms.maps.model): only the members the app calls, plus the read-back getters
 * of the real API (Marker.getPosition, Polyline.getPoints ...).
 */
package com.google.android.gms.maps.model

import android.graphics.Bitmap

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class CameraPosition(
    @JvmField val target: LatLng,
    @JvmField val zoom: Float,
    @JvmField val tilt: Float,
    @JvmField val bearing: Float
)

class BitmapDescriptor internal constructor(internal val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class MarkerOptions {
    internal var position: LatLng? = null
    internal var draggable = false
    internal var icon: BitmapDescriptor? = null
    internal var rotation = 0f

    fun position(latLng: LatLng) = apply { position = latLng }

    fun draggable(draggable: Boolean) = apply { this.draggable = draggable }

    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }

    fun rotation(rotation: Float) = apply { this.rotation = rotation }
}

class Marker internal constructor(options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    val position: LatLng? = options.position
    val rotation = options.rotation

    fun remove() = onRemove(this)
}

class PolylineOptions {
    internal val points = mutableListOf<LatLng>()
    internal var width = 10f
    internal var color = 0xff000000.toInt()

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }

    fun width(width: Float) = apply { this.width = width }

    fun color(color: Int) = apply { this.color = color }
}

class Polyline internal constructor(options: PolylineOptions, private val onRemove: (Polyline) -> Unit) {
    val points: List<LatLng> = options.points.toList()
    val color = options.color

    fun remove() = onRemove(this)
}
