package com.belsara.klubrun.model

/**

数据模型 商品
 */
data class ShopCarModel(

    var created_at: String = "",
    var detail: String = "",
    var id: String = "",
    var image: String = "",
    var name: String = "",
    var price: Double = 0.0,
    var status: String = "",
    var status_name: String = "",
    var updated_at: String = "",

    var num: Int = 0,
    var isChecked: Boolean = false

)
