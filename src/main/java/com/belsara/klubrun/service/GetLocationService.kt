/*
 * Requests the device location when the service is created and reports each result through the
 * application's liveLocation. onCreate builds the AMap client and registers a callback. That
 * callback posts a success model carrying the fix, or a failure model with only a status. The
 * client is then configured for the SignIn purpose with high accuracy and started, and an
 * in-progress status is posted. Binding is not supported, and onDestroy stops the client.
 */
package com.belsara.klubrun.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.model.LatLng
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.model.LocationResultModel

class GetLocationService: Service() {
    var oldLatLng: LatLng? = null //上一个点

    //声明AMapLocationClient类对象
    lateinit var mLocationClient: AMapLocationClient

    override fun onCreate() {
        super.onCreate()

        //初始化定位
        mLocationClient = AMapLocationClient(applicationContext)
        //设置定位回调监听
        mLocationClient.setLocationListener { aMapLocation ->
            if (aMapLocation.errorCode == 0) {
                // A successful fix carries the full AMapLocation, while the failure branch below
                // posts a status with no location attached.
                val data = LocationResultModel()
                data.aMapLocation = aMapLocation
                data.status = LocationResultModel.STATUS_定位成功
                MyApplication.getInstance().liveLocation.postValue(data)

            } else {
                val data = LocationResultModel()
                data.status = LocationResultModel.STATUS_定位失败
                MyApplication.getInstance().liveLocation.postValue(data)
                // The error code and info are only logged and are not posted to liveLocation.
                Log.e("---定位回调---", aMapLocation.errorCode.toString() +" "+aMapLocation.getErrorInfo())
            }
        }

        //初始化AMapLocationClientOption对象
        val option = AMapLocationClientOption()

        //"签到"场景模式
        option.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
        // The same option object is applied twice, first with the purpose set and again after
        // switching to high accuracy, so the client ends up with both settings.
        mLocationClient.setLocationOption(option)
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        mLocationClient.setLocationOption(option)

        // Stopping first means the start call begins from a stopped client, even if it was already
        // locating.
        mLocationClient.stopLocation()
        mLocationClient.startLocation()

        // The in-progress status is posted after startLocation has been called.
        val data = LocationResultModel()
        data.status = LocationResultModel.STATUS_定位中
        MyApplication.getInstance().liveLocation.postValue(data)
    }

    /**
     * Returns null, so clients cannot bind to this service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Overridden only to log; the tag is the same one RunningService uses.
     */
    override fun stopService(name: Intent): Boolean {
        Log.d("--RunningService--", "stopService")
        return super.stopService(name)
    }

    override fun onDestroy() {
        Log.d("--RunningService--", "onDestroy")
        // Stops the client so it no longer delivers callbacks once the service is destroyed.
        mLocationClient.stopLocation()
        super.onDestroy()
    }

    companion object {
        val ACTION = "com.belsara.klubrun.GetLocationService"
    }
}
