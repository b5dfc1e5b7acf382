package com.belsara.klubrun.web

import com.google.gson.JsonParser

/**
 * The server's reply envelope {code, message, data}. data holds the JSON text of the payload
 * (an object or array stays JSON, a string is taken as is, null or missing gives "").
 */
class PublicModel(
    var code: Int = RiceHttpK.FAIL,
    var message: String? = "",
    var data: String = ""
) {
    companion object {
        /** Never throws: a reply that is not an envelope gives code FAIL with a message. */
        @JvmStatic
        fun forjson(json: String): PublicModel {
            return try {
                val obj = JsonParser.parseString(json).asJsonObject
                val code = obj.get("code")
                val message = obj.get("message")
                val data = obj.get("data")
                PublicModel(
                    if (code == null || code.isJsonNull) RiceHttpK.FAIL else code.asInt,
                    if (message == null || message.isJsonNull) "" else message.asString,
                    when {
                        data == null || data.isJsonNull -> ""
                        data.isJsonPrimitive -> data.asString
                        else -> data.toString()
                    }
                )
            } catch (e: Exception) {
                PublicModel(RiceHttpK.FAIL, "数据解析错误", "")
            }
        }
    }
}
