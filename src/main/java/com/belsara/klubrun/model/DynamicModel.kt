/*
 * Holds one posted item's text, images, video, publish state and poster details; every field has a
 * default, so it can be built with no arguments.
 */
package com.belsara.klubrun.model

data class DynamicModel(
    var adcode: Int = 0,
    var comment_num: Int = 0,
    var content: String = "",
    var created_at: String = "",
    var id: String = "",
    var image: List<String> = arrayListOf(),
    var is_published: Int = 0,
    var published_at: String = "",
    var published_name: String = "",
    var show_content: String = "",
    var updated_at: String = "",
    var user_avatar: String = "",
    var user_id: String = "",
    var user_mobile: String = "",
    var user_name: String = "",
    var video: String = "",
    ){

}
