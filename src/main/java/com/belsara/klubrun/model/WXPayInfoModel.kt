package com.belsara.klubrun.model

/**
 * 微信支付参数，copied into PayReq.
 */
data class WXPayInfoModel(
    var appid: String = "",
    var partnerid: String = "",
    var prepayid: String = "",
    var noncestr: String = "",
    var timestamp: String = "",
    var sign: String = ""
)
