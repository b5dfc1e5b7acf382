// Stand-in for the AMap 3D map SDK's CameraUpdateFactory (com.amap.api.maps).
package com.amap.api.maps

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate =
        CameraUpdate(bounds = bounds, padding = padding)

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(target = latLng, zoom = zoom)
}
