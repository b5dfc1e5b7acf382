/*
 * Holds a user's profile as mutable properties with defaults, so an instance can be built empty
 * and filled in later; user_type stores an Int code that getTypeString turns into a display label
 * using the companion constants.
 */
package com.belsara.klubrun.model

/**
 * 用户模型
 */
data class UserModel(
    // token
    var access_token: String = "",
    // 头像
    var avatar: String = "",
    // 队长
    var captain_name: String = "",
    // 地理配置
    var cityConfig: CityModel = CityModel(),
    // 城市编码
    var adcode: String = "",
    // 跑团数量
    var community_num: String = "",
    // 性别
    var gender: String = "",
    // id
    var id: String = "",
    // 是否显示阅读
    var is_show_read: Int = 0,
    // 是用户
    var is_user: Int = 0,
    // 是显示红点参与队长
    var is_show_red_join_captain: Int = 0,
    // 是否有效
    var is_valid: Int = 0,
    // 参加活动数
    var join_activity_num: String = "",
    var join_captain_count: String = "",
    // 跑步公里数
    var kilo_num: String = "",
    // 昵称
    var nickname: String = "",
    // 会员金额
    var price: String = "",
    // 会员天数
    var member_days: Int = 9999,
    // 组织活动数
    var published_activity_count: String = "",
    // 跑步记录数
    var run_record_num: String = "",
    // 号码
    var user_phone: String = "",
    // 商城地址
    var shop_url: String = "",
    // 所属的队长城市
    var captain_city_name: String = "",
    // 权重
    var weight: Int = 0,
    // 账号类型
    var user_type: Int = TYPE_普通
) {
    /**
     * These constants are the only codes getTypeString recognises, and user_type starts at
     * TYPE_普通, which is 0.
     */
    companion object {
        // 用户类型
        const val TYPE_普通 = 0
        const val TYPE_队长 = 1
        const val TYPE_队员 = 2
    }

    /**
     * Maps user_type to its label; for example, 1 gives "队长", while any code outside 0 to 2 gives
     * an empty string rather than an error.
     */
    fun getTypeString(): String {
        return when (user_type) {
            TYPE_普通 -> "普通"
            TYPE_队长 -> "队长"
            TYPE_队员 -> "队员"
            else -> ""
        }
    }
}
