/*
 * Tracks movement by measuring the straight-line distance between successive location fixes and
 * handing each fix and its distance to a registered listener. A client binds to get MyBinder,
 * reads runningService from it, sets onLocationListener, then calls start and stop. onCreate
 * configures the AMap client for the Sport purpose, high accuracy and a 2000 ms interval, but
 * leaves it stopped. oldLatLng holds the previous point, and stop clears it so the next run starts
 * from zero distance.
 */
package com.belsara.klubrun.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng

class RunningService: Service() {

    /**
     * Created in onCreate and returned by every onBind call.
     */
    lateinit var thisBinder: MyBinder

    var oldLatLng: LatLng? = null //上一个点
    //声明AMapLocationClient类对象
    lateinit var mLocationClient: AMapLocationClient

    /**
     * When null, fixes still update oldLatLng but are reported to no one.
     */
    var onLocationListener: OnLocationListener? = null

    override fun onCreate() {
        super.onCreate()
        thisBinder = MyBinder()

        mLocationClient = AMapLocationClient(applicationContext)
        //设置定位回调监听
        mLocationClient.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(aMapLocation: AMapLocation) {
                if (aMapLocation.errorCode == 0) {
                    //纬度
                    val latitude = aMapLocation.latitude.toString()
                    //经度
                    val longitude = aMapLocation.longitude.toString()
                    Log.d("---定位回调---", "lat:$latitude, lng:$longitude")
                    // A latitude or longitude of exactly zero, compared as text, is dropped
                    // without touching oldLatLng.
                    if (latitude == "0.0" || longitude == "0.0") {
                        return
                    }

                    var distance = 0.0

                    val point = LatLng(aMapLocation.latitude, aMapLocation.longitude)

                    // The first fix only seeds oldLatLng and reports 0.0, so fixes A, B, C report
                    // 0, A-to-B and B-to-C.
                    if (oldLatLng == null) {
                        oldLatLng = LatLng(aMapLocation.latitude, aMapLocation.longitude)
                    } else {
                        distance = AMapUtils.calculateLineDistance(oldLatLng, point).toDouble()
                    }

                    onLocationListener?.onLocation(aMapLocation, distance)

                    // Updated after the listener runs, so the next fix is measured from this one.
                    oldLatLng = point

                } else {
                    // Errors are only logged, and the listener is not called.
                    Log.e("---定位回调---", aMapLocation.errorCode.toString() +" "+aMapLocation.getErrorInfo())
                }
            }
        })

        val option = AMapLocationClientOption()
        option.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.Sport
        mLocationClient.setLocationOption(option)
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        option.interval = 2000
        mLocationClient.setLocationOption(option)

        // The client stays stopped until start is called.
        mLocationClient.stopLocation()
    }

    fun start() {
        mLocationClient.startLocation()
    }

    fun stop() {
        mLocationClient.stopLocation()
        // Clearing the point makes the first fix after the next start report 0.0, not a jump from
        // where the last run ended.
        oldLatLng = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun stopService(name: Intent): Boolean {
        Log.d("--RunningService--", "stopService")
        return super.stopService(name)
    }

    override fun onDestroy() {
        Log.d("--RunningService--", "onDestroy")
        mLocationClient.stopLocation()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return thisBinder
    }

    inner class MyBinder : Binder() {
        val runningService: RunningService = this@RunningService
    }

    /**
     * distance is the straight-line distance from the previous accepted fix, or 0.0 for the first
     * fix.
     */
    interface OnLocationListener {
        fun onLocation(aMapLocation: AMapLocation, distance: Double)
    }

    companion object {
        val ACTION = "com.belsara.klubrun.RunningService"
    }
}
