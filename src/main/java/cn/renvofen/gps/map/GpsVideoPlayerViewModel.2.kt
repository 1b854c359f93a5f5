package cn.renvofen.gps.map

import com.google.android.gms.maps.model.LatLng

/**
 * Local alias so map code can refer to the Google Maps LatLng type by one name.
 */
typealias MLatLng = LatLng
