/*
 * Stand-in for Google Maps (com.google.android.gms:play-services-maps): MapFragment, GoogleMap,
 * UiSettings, CameraUpdate(Factory) and OnMapReadyCallback, only the members the app calls. The
 * real map draws tiles through Play services, which the host lacks; this one draws nothing but
 * keeps its camera, markers and polylines, so a run can read the drawn track back.
 */
package com.google.android.gms.maps

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/** A platform fragment holding one map; getMapAsync answers on the main thread */
class MapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(inflater.context)
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class UiSettings {
    internal var zoomControlsEnabled = true

    fun setZoomControlsEnabled(enabled: Boolean) {
        zoomControlsEnabled = enabled
    }
}

/** A change of the camera position */
class CameraUpdate internal constructor(internal val transform: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate { CameraPosition(it.target, zoom, it.tilt, it.bearing) }

    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate { cameraPosition }
}

class GoogleMap internal constructor() {

    fun interface OnCameraChangeListener {
        fun onCameraChange(position: CameraPosition)
    }

    val uiSettings = UiSettings()
    private var onCameraChangeListener: OnCameraChangeListener? = null

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set

    /** What is on the map now: removed markers and polylines drop out */
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.transform(cameraPosition)
        onCameraChangeListener?.onCameraChange(cameraPosition)
    }

    fun setOnCameraChangeListener(listener: OnCameraChangeListener?) {
        onCameraChangeListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker {
        return Marker(options) { markers.remove(it) }.also { markers.add(it) }
    }

    fun addPolyline(options: PolylineOptions): Polyline {
        return Polyline(options) { polylines.remove(it) }.also { polylines.add(it) }
    }
}
