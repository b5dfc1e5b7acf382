/*
 * Holds one team-join record as a plain mutable value, mixing team details, publication state and
 * the applying user's profile, with no logic of its own.
 */
package com.belsara.klubrun.model

/**
 * Every property defaults to zero or an empty string, so a no-argument instance is possible, but
 * an unset field looks like a real zero or blank.
 */
data class JoinTeamModel(
    var activity_num: Int = 0,
    var address: String = "",
    var captain_name: String = "",
    var adcode: Int = 0,
    var city_config_name: String = "",
    var created_at: String = "",
    var gender: Int = 0,
    var gender_name: String = "",
    var id: String = "",
    var is_published: Int = 0,
    var mobile: String = "",
    var name: String = "",
    var organization_activity: String = "",
    var published_at: String = "",
    var published_name: String = "",
    var reason: String = "",
    var run_group: String = "",
    var run_group_intro: String = "",
    var team_member_count: Int = 0,
    var updated_at: String = "",
    var user_avatar: String = "",
    var user_id: Int = 0,
    var user_mobile: String = "",
    var user_name: String = "",
    var wx_name: String = ""
)
