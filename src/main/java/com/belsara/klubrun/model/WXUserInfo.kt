package com.belsara.klubrun.model

/**
 * 微信用户信息
 */
data class WXUserInfo(
    var headimgurl: String = "",
    var nickname: String = ""
)
