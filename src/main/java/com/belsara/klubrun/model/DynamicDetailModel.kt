/*
 * Holds one post's details (text, image list, video, publication state and the author's name,
 * avatar, mobile and id) as mutable fields that Java serialization can carry.
 */
package com.belsara.klubrun.model

import java.io.Serializable

/**
 * Every property has a default, so Kotlin also emits a no-argument constructor.
 */
data class DynamicDetailModel (
    var adcode: String = "",
    var comment_num: String = "",
    var content: String = "",
    var created_at: String = "",
    var id: String = "",
    var image: MutableList<String> = mutableListOf(),
    var is_published: Int = 0,
    var published_at: String = "",
    var published_name: String = "",
    var updated_at: String = "",
    var user_avatar: String = "",
    var user_id: String = "",
    var user_mobile: String = "",
    var user_name: String = "",
    var share_url: String = "",
    var video: String = "",
):Serializable
