// Stand-in for the AMap 3D map SDK's CoordinateConverter (com.amap.api.maps): returns the same point (see below).
package com.amap.api.maps

import android.content.Context
import com.amap.api.maps.model.LatLng

/**
 * The real converter turns GPS (WGS-84) points into the map's GCJ-02 system. This stand-in's map draws nothing
 * and has no offset system, so convert() returns the point given.
 */
class CoordinateConverter(context: Context) {
    enum class CoordType { GPS }

    private var source: LatLng? = null

    fun from(type: CoordType): CoordinateConverter = this

    fun coord(latLng: LatLng): CoordinateConverter {
        source = latLng
        return this
    }

    fun convert(): LatLng = checkNotNull(source) { "coord() was not called" }
}
