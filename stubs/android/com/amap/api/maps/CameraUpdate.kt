// Stand-in for the AMap 3D map SDK's CameraUpdate (com.amap.api.maps): where the camera is asked to go (a bounds with padding, or a point with zoom).
package com.amap.api.maps

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

class CameraUpdate internal constructor(
    val bounds: LatLngBounds? = null,
    val padding: Int = 0,
    val target: LatLng? = null,
    val zoom: Float? = null
)
