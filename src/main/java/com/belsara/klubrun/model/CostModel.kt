package com.belsara.klubrun.model

import java.io.Serializable

// 项目花费
data class CostModel(
    var name : String = "",
    var price : String = "",
    var price1 : String = "",

) : Serializable
