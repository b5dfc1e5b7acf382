/*
 * Holds an order number, its Double price and an Int is_pay value, all empty or zero by default.
 */
package com.belsara.klubrun.model

data class OrderNumberModel(
    var order_number: String = "",
    var price: Double = 0.0,
    var is_pay: Int = 0
)
