package com.belsara.klubrun.model

import java.io.Serializable

//TicketModel 支付方案
data class TicketModel(
    var name:String ="",
    /**
     * 支付价格
     */
    var price:String ="",
    var price1:String ="",
    var isChecked:Boolean = false
): Serializable
