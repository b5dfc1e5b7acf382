/*
 * Pairs a numeric location status with the AMap result, which is null by default; the status
 * values are named in the companion object.
 */
package com.belsara.klubrun.model

import com.amap.api.location.AMapLocation
import java.io.Serializable

/** 结果model */
data class LocationResultModel(
        var status: Int = 0, // <0失败，0定位中，1成功
        var aMapLocation: AMapLocation? = null // 高德结果
) : Serializable {

    companion object {
        /**
         * Status checks may treat any negative value as failure, but -1 is the only failure value
         * named here.
         */
        const val STATUS_定位中 = 0
        const val STATUS_定位失败 = -1
        const val STATUS_定位成功 = 1
    }
}
