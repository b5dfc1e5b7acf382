/*
 * Checks location availability. isOpen asks LocationManager whether the GPS or the network
 * provider is enabled. checkEnableGPS reads the secure setting that lists the allowed providers.
 */
package com.belsara.tool

import android.content.Context
import android.location.LocationManager
import android.provider.Settings

/**
 * GPS相关工具方法
 */

class GPSUtils {

    companion object {
        /**
         * 判断GPS是否开启，GPS或者AGPS开启一个就认为是开启的
         *
         * @param context
         * @return true 表示开启
         */
        fun isOpen(context: Context): Boolean {
            val locationManager = context
                    .getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // 通过GPS卫星定位
            val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // 通过WLAN或移动网络确定的位置（也称作AGPS，辅助GPS定位）
            val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            // Either provider is enough, so a network-only location setting still returns true.
            return gps || network

        }

        /**
         * 判断系统设置中是否有已允许的定位提供者
         *
         * @param context
         * @return
         */
        fun checkEnableGPS(context: Context): Boolean {
            val gps: String = Settings.Secure.getString(context.contentResolver,
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
            // Any non-empty provider list, for example "gps", counts as enabled.
            return gps != ""
        }
    }
}
