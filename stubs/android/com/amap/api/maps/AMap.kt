// Stand-in for the AMap 3D map SDK's AMap (com.amap.api.maps): draws nothing, keeps the markers, polylines and last camera move so tests can read them.
package com.amap.api.maps

import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions

class AMap internal constructor() {
    val markers = mutableListOf<MarkerOptions>()
    val polylines = mutableListOf<PolylineOptions>()
    var lastCamera: CameraUpdate? = null
        private set

    fun addMarker(options: MarkerOptions) {
        markers.add(options)
    }

    fun addPolyline(options: PolylineOptions) {
        polylines.add(options)
    }

    fun moveCamera(update: CameraUpdate) {
        lastCamera = update
    }

    /** Removes the markers and polylines; the camera stays where it is. */
    fun clear() {
        markers.clear()
        polylines.clear()
    }
}
