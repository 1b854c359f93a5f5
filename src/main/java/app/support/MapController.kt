/*
 * Abstract map backend: subclasses move the camera, refresh, and supply the hosting Fragment; zoom
 * starts at 18.
 */
package app.support

import android.app.Fragment
import android.content.Context

abstract class MapController(
    val context: Context
) {
    var zoom = 18.0f
    abstract fun moveCamera(latitude: Double, longitude: Double, zoom: Float)
    abstract fun update()
    abstract fun createFragment(): Fragment
}
