// Stand-in for the AMap location SDK's AMapLocationClient (com.amap.api.location): hands on to Android's LocationManager.
package com.amap.api.location

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.io.IOException

/**
 * Asks LocationManager for fixes from GPS, plus network when enabled, at the option's interval, and reports each
 * fix as an AMapLocation (error code 0) on the main thread; a once-location client stops after the first fix.
 */
class AMapLocationClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private var option = AMapLocationClientOption()
    private var listener: AMapLocationListener? = null
    private var started = false

    /** Used for the place names of each fix; tests can give it addresses through ShadowGeocoder. */
    val geocoder: Geocoder? = if (Geocoder.isPresent()) Geocoder(context) else null

    private val systemListener = LocationListener { location -> deliver(location) }

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    fun startLocation() {
        if (started) return
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }
        if (providers.isEmpty()) {
            fail("定位服务未开启，请打开GPS或网络定位")
            return
        }
        try {
            for (provider in providers) {
                locationManager.requestLocationUpdates(
                    provider, option.interval, 0f, systemListener, Looper.getMainLooper()
                )
            }
            started = true
        } catch (e: SecurityException) {
            locationManager.removeUpdates(systemListener)
            fail("缺少定位权限")
        }
    }

    fun stopLocation() {
        if (!started) return
        started = false
        locationManager.removeUpdates(systemListener)
    }

    private fun deliver(location: Location) {
        if (!started) return
        if (option.isOnceLocation) stopLocation()
        val result = AMapLocation(location)
        result.errorCode = 0
        fillPlace(result)
        listener?.onLocationChanged(result)
    }

    @Suppress("DEPRECATION")
    private fun fillPlace(result: AMapLocation) {
        val address = try {
            geocoder?.getFromLocation(result.latitude, result.longitude, 1)?.firstOrNull()
        } catch (e: IOException) {
            null
        } ?: return
        result.province = address.adminArea ?: ""
        result.city = address.locality ?: address.subAdminArea ?: ""
        result.district = address.subLocality ?: ""
        // The stand-in's choice: the area code is taken from the address's postal code.
        result.adCode = address.postalCode ?: ""
    }

    /** Error 12: no provider enabled or no permission. */
    private fun fail(info: String) {
        val result = AMapLocation("")
        result.errorCode = 12
        result.errorInfo = info
        mainHandler.post { listener?.onLocationChanged(result) }
    }
}
