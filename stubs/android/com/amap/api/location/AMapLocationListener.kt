// Stand-in for the AMap location SDK's AMapLocationListener (com.amap.api.location).
package com.amap.api.location

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation)
}
