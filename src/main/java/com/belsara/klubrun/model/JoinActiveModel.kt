package com.belsara.klubrun.model

import java.io.Serializable

/****
 * 报名活动模型
 */
data class JoinActiveModel<T>(
        var activity: ActiveModel<T> = ActiveModel(),
        var activity_id: Int = 0,
        var activity_name: String = "",
        var cert_image: String = "",
        var created_at: String = "",
        var id: Int = 0,
        var is_pay: Int = 0,
        var is_published: Int = 0,
        var order_id: Int = 0,
        var price: String = "",
        var price_info_item: String = "",
        var published_at: String = "",
        var published_name: String = "",
        var updated_at: String = "",
        var user_id: Int = 0
) : Serializable
