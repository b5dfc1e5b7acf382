// Stand-in for the AMap 3D map SDK's AMapUtils (com.amap.api.maps): great-circle (haversine) distance in metres.
package com.amap.api.maps

import com.amap.api.maps.model.LatLng
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object AMapUtils {
    private const val EARTH_RADIUS_M = 6371008.8

    /** 0 when either point is missing. */
    @JvmStatic
    fun calculateLineDistance(start: LatLng?, end: LatLng?): Float {
        if (start == null || end == null) return 0f
        val lat1 = Math.toRadians(start.latitude)
        val lat2 = Math.toRadians(end.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(end.longitude - start.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        return (2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(h)))).toFloat()
    }
}
