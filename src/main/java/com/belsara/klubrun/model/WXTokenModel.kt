package com.belsara.klubrun.model

/**
 * 微信授权结果
 */
data class WXTokenModel(
    var access_token: String = "",
    var openid: String = ""
)
