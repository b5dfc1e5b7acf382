/*
 * Holds one run record; every property has a default, so an instance can be built with no
 * arguments and filled in afterwards.
 */
package com.belsara.klubrun.model

import java.io.Serializable

/**
 * Being Serializable, serialization fails unless LatLon, held in the nested items lists, is
 * serializable too.
 */
data class RunRecordModel(
    var activity_id: Int = 0,
    var activity_name: String = "",
    var consume_quantity: String = "",
    var created_at: String = "",
    var distance: Int = 0,
    var id: String = "",
    var items: MutableList<MutableList<LatLon>> = mutableListOf(),
    var second: Int = 0,
    var share_url: String = "",
    var speed: String = "",
    var start_at: String = "",
    var step_count: String = "",
    var step_length: String = "",
    var step_speed: String = "",
    var travel_image: String = "",
    var type: Int = 0,
    var type_name: String = "",
    var updated_at: String = "",
    var user_id: Int = 0,
    var user_mobile: String = "",
    var user_name: String = "",
    var avatar_url: String = ""
) : Serializable
