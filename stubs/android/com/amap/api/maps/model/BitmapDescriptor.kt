// Stand-in for the AMap 3D map SDK's BitmapDescriptor (com.amap.api.maps.model): holds the marker image given.
package com.amap.api.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap?)
