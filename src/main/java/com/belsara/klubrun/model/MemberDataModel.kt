/*
 * Holds one member's profile as mutable string fields, each defaulting to empty so an instance can
 * be built without arguments; even height, weight and timestamps stay strings.
 */
package com.belsara.klubrun.model

/**
 * Equality, hashCode and copy cover all twenty-two fields, and every one of them is mutable.
 */
data class MemberDataModel(
        var address: String = "",
        var blood_type: String = "",
        var adcode: String = "",
        var city_config_name: String = "",
        var created_at: String = "",
        var email: String = "",
        var gender: String = "",
        var gender_name: String = "",
        var height: String = "",
        var id_number: String = "",
        var jacket_size: String = "",
        var mobile: String = "",
        var name: String = "",
        var shoes_size: String = "",
        var trousers_size: String = "",
        var updated_at: String = "",
        var urgent_mobile: String = "",
        var urgent_name: String = "",
        var user_id: String = "",
        var user_mobile: String = "",
        var user_name: String = "",
        var weight: String = ""
)
