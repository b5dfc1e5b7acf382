/*
 * Holds one banner record's fields, each defaulting to an empty string or zero.
 */
package com.belsara.klubrun.model

import java.io.Serializable

/**
 * Implementing Serializable lets instances be written by Java serialization, for example into a
 * Bundle.
 */
data class BannerModel(var content:String = "",
                       var created_at: String = "",
                       var href_id: String = "",
                       var  id: Int = 0,
                       var image: String = "",
                       var  name: String = "",
                       var order_num: Int= 0,
                       var status: Int = 0,
                       var  type: String = "",
                       var type_name: String = "",
                       var  updated_at: String = ""): Serializable
