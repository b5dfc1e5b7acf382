/*
 * Holds one rank row joining captain, user and city details.
 */
package com.belsara.klubrun.model

/**
 * Every field, including total_kilo and activity_num, is a String defaulting to empty, so the
 * class also has a no-argument constructor.
 */
data class RankModel(
    var captain_id: String = "",
    var captain_name: String = "",
    var city_config_name: String = "",
    var id: String = "",
    var total_kilo: String = "",
    var activity_num: String = "",
    var user_avatar: String = "",
    var user_id: String = "",
    var user_mobile: String = "",
    var user_name: String = ""
)
