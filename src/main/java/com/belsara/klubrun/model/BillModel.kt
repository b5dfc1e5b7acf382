/*
 * Holds one bill record in a mutable data class whose fields all have defaults, so it can be built
 * without arguments and filled in later.
 */
package com.belsara.klubrun.model

data class BillModel(
    var created_at: String = "",
    var order_number: String = "",
    var price: String = "",
    var show_name: String = "",
    var show_price: String = "",
    var source_order_id: Int = 0,
    var source_user_id: Int = 0,
    var source_user_mobile: String = "",
    var source_user_name: String = "",
    var type: Int = 0,
    var type_name: String = "",
    var updated_at: String = ""
)
