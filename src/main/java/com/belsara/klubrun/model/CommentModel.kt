/*
 * Holds one comment record as a tree: each CommentModel keeps its own CommentModel instances in
 * children. Being Serializable, a whole comment and its nested children can be serialized as one
 * object.
 */
package com.belsara.klubrun.model

import java.io.Serializable

/**
 * Every property has a default (an empty string, 0 or an empty list), so an instance can be built
 * with no arguments and filled in field by field.
 */
data class CommentModel(

        var children: MutableList<CommentModel> = arrayListOf(),
        var community_content: String = "",
        var community_id: String = "",
        var community_mobile: String = "",
        var community_name: String = "",
        var community_user_id: String = "",
        var content: String = "",
        var created_at: String = "",
        var id: String = "",
        var is_published: Int = 0,
        var is_read: Int = 0,
        var published_at: String = "",
        var published_name: String = "",
        var reply_comment_content: String = "",
        var reply_comment_id: String = "",
        var updated_at: String = "",
        var user_avatar: String = "",
        var user_id: String = "",
        var user_mobile: String = "",
        var user_name: String = "",
        var user_type: Int = 0

) : Serializable
