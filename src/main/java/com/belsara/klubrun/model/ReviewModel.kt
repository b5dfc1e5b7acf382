/*
 * Carries one record as mutable properties, nearly all of them strings (including price and the
 * is_ flags), and implements Serializable so instances can go through Java serialization.
 */
package com.belsara.klubrun.model

import java.io.Serializable

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor, with
 * cert_image starting empty and isChecked starting false.
 */
data class ReviewModel(
    var activity_id: String = "",
    var activity_name: String = "",
    var captain_mobile: String = "",
    var captain_name: String = "",
    var city_config_name: String = "",
    var created_at: String = "",
    var id: String = "",
    var is_pay: String = "",
    var is_published: String = "",
    var is_team_member: String = "",
    var price: String = "",
    var price_info_item: String = "",
    var published_name: String = "",
    var updated_at: String = "",
    var user_avatar: String = "",
    var user_id: String = "",
    var user_mobile: String = "",
    var user_name: String= "",
    var cert_image: ArrayList<String> = arrayListOf(),
    var isChecked: Boolean = false
) : Serializable
