/*
 * Holds one Long time with a latitude and longitude, all defaulting to zero.
 */
package com.belsara.klubrun.model

data class PointModel(
    var time: Long = 0,
    var lat: Double = 0.0,
    var lng: Double = 0.0
)
