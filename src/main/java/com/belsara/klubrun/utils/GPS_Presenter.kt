package com.belsara.klubrun.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import com.belsara.tool.GPSUtils

/**
 * Watches the location provider switches and reports through gpsSwitchState whether GPS (or
 * network location) is on. Stops watching in onDestroy.
 */
class GPS_Presenter(context: Context, private val view: GPS_Interface) {

    private val context: Context = context.applicationContext ?: context

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
                view.gpsSwitchState(GPSUtils.isOpen(this@GPS_Presenter.context))
            }
        }
    }

    init {
        this.context.registerReceiver(receiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    fun onDestroy() {
        context.unregisterReceiver(receiver)
    }
}
