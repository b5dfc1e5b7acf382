/*
 * Holds a parsed GPX file's bounding box and ordered points, keeping every coordinate as the raw
 * attribute text.
 */
package com.belsara.klubrun.gpx

data class GPXModel(
    var bounds: Bounds = Bounds(),
    var points: MutableList<Point> = mutableListOf()
) {
    data class Bounds(
        var minlat: String = "",
        var minlon: String = "",
        var maxlat: String = "",
        var maxlon: String = ""
    )

    data class Point(
        var lat: String = "",
        var lon: String = ""
    )
}
