/*
 * Serializable image entry whose getImage returns the local path if set, otherwise url combined
 * with RiceHttpK.base_url through TextUtils.getImgUrl.
 */
package com.belsara.klubrun.model

import com.belsara.tool.TextUtils
import java.io.Serializable
import com.belsara.klubrun.web.RiceHttpK

//UploadVertModel 上传颁证图片
data class UploadVertModel(
    var name:String="",
    //添加本地图片时用到它
    var path:String="",
    var url:String=""
):Serializable{
    /**
     * 方便用户. 因为有可能上传的图片是上传web,web返回的链接.
     *  或者是本地图片
     */
    fun getImage():String{
        var image = ""
        // A non-empty path wins even when url is set; with both empty, an empty string is
        // returned.
        if(TextUtils.isNotEmpty(path)){
            image = path
        }else if(TextUtils.isNotEmpty(url)){
            image = TextUtils.getImgUrl(RiceHttpK.base_url,url)
        }
        return image
    }
}
