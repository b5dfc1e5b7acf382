package com.belsara.klubrun.model

import java.io.Serializable

/**
 * Every parameter has a default, so a no-argument constructor also exists. Java serialization of
 * an instance fails unless the price_info list and each of its elements are Serializable.
 */
data class ActiveModel<T>(
    var address: String = "",//活动地点
    var captain_mobile: String = "",//"带队队长电话"
    var captain_name: String = "",//"带队队长"
    var adcode: String = "",//活动所在城市
    var city_config_name: String = "",//所在城市
    var created_at: String = "",
    var detail: String = "",//"结束后的活动详情"
    var detail_image: String = "",//"活动详情背景图"
    var join_end_at: String = "",//"活动报名结束时间"
    var end_at: String = "",//"活动结束时间"
    var id: String = "",//"活动id"
    var image: String = "",//"活动封面"
    var is_backend: Int = 0,//"是否为官方活动0 否1 是"
    var join_num: String = "",//"已报名人数
    var name: String = "",//"活动名称"
    var order_num: Int = 0,//"排序"
    var is_show_tip: Int = 0,//"是否显示报名中提示
    var price_info: List<T> = ArrayList(),//"费用说明"
    var price_str: String = "",//"费用说明文字"
    var is_published: Int = 0,//1待审核 2审核通过 9审核拒绝 8被取消
    var published_at: String = "",
    var published_name: String = "",//发布人
    var refuse_reason: String = "",//拒绝理由
    var sponsor_intro: String = "",//"主理品牌介绍"
    var sponsor_intro_image: String = "",//"主理品牌背景图"
    var sponsor_name: String = "",//"主理品牌"
    var join_start_at: String = "",//"活动报名时间"
    var start_at: String = "",//"活动开始时间"
    var status: Int = 0,//"活动状态1报名未开始2报名中3报名结束4进行中5已结束"
    var trajectory_file: String = "",//"轨迹文件地址"
    var cert_image: String = "",//报名完成证书
    var updated_at: String = "",
    var user_id: String = "",//主办方（活动所有者）
    var share_url: String = "",
    var cert_str: String = "",
    var is_captain: Int = 0,//是否是带队队长
) : Serializable {
    companion object {
        /**
         * Values of status, rising 1 to 5 in lifecycle order.
         */
        const val status_报名未开始 = 1
        const val status_报名中 = 2
        const val status_报名结束 = 3
        const val status_进行中 = 4
        const val status_已结束 = 5

        /**
         * Values of is_published. The codes are not consecutive, and the default 0 matches none of
         * them.
         */
        const val publish_待审核 = 1
        const val publish_审核通过 = 2
        const val publish_被拒绝 = 9
        const val publish_被取消 = 8
    }
}
