package com.belsara.klubrun.utils

import android.location.Location
import android.os.SystemClock
import com.amap.api.location.AMapLocation
import com.amap.api.maps.model.LatLng

/**
 * Filters the fixes of one run segment. A fix that jumps further from the last kept point than
 * a runner can move (MAX_SPEED) is held back; it is kept, together with the next fix, only when
 * that next fix confirms it, otherwise it is dropped.
 */
class TraceUtils {

    private var last: LatLng? = null
    private var lastTime = 0L
    private var held: LatLng? = null
    private var heldTime = 0L

    /** The points to add for this fix, oldest first; empty when the fix is dropped or held. */
    fun filterPos(loc: AMapLocation): List<LatLng>? {
        if (loc.latitude == 0.0 && loc.longitude == 0.0) return emptyList()
        val point = LatLng(loc.latitude, loc.longitude)
        val now = SystemClock.elapsedRealtime()
        val kept = last
        if (kept == null || reachable(kept, lastTime, point, now)) {
            held = null
            return keep(point, now)
        }
        val candidate = held
        if (candidate != null && reachable(candidate, heldTime, point, now)) {
            held = null
            keep(point, now)
            return listOf(candidate, point)
        }
        held = point
        heldTime = now
        return emptyList()
    }

    private fun keep(point: LatLng, time: Long): List<LatLng> {
        last = point
        lastTime = time
        return listOf(point)
    }

    private fun reachable(from: LatLng, fromTime: Long, to: LatLng, toTime: Long): Boolean {
        val result = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result)
        val seconds = maxOf(1L, (toTime - fromTime + 999) / 1000)
        return result[0] <= MAX_SPEED * seconds
    }

    companion object {
        /** Metres per second, the same limit RunningActivity puts on the distance it adds. */
        const val MAX_SPEED = 10f
    }
}
