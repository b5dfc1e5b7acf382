/*
 * A Serializable latitude/longitude pair, both coordinates defaulting to 0.0.
 */
package com.belsara.klubrun.model

import java.io.Serializable

data class LatLon(

    //纬度
    var lat: Double = 0.0,
    //经度
    var lon: Double = 0.0

) : Serializable
