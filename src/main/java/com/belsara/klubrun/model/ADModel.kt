/*
 * Carries image, URL and second count for display.
 */
package com.belsara.klubrun.model

import com.belsara.tool.TextUtils

data class ADModel(var start_image: String = "",
                   var start_second: Int = 5,
                   var start_url: String = "")
{
    fun isShow(): Boolean{
        // Default 5 seconds passes; 0 or below fails.
        return start_second > 0 && TextUtils.isNotEmpty(start_image) && TextUtils.isNotEmpty(start_url)
    }
}
