// Stand-in for the AMap 3D map SDK's LatLng (com.amap.api.maps.model): a latitude/longitude pair in degrees.
package com.amap.api.maps.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
