package com.belsara.klubrun.utils

/**
 * Told when the location providers are switched on or off.
 */
interface GPS_Interface {
    fun gpsSwitchState(gpsOpen: Boolean)
}
