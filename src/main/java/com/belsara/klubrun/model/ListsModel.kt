/*
 * Holds a generic item list together with an unpublished-record count, which default to empty and
 * zero.
 */
package com.belsara.klubrun.model

data class ListsModel<T>(
        var lists: List<T> = mutableListOf(),// 列表
        var no_published_num: Int = 0 // 未发布记录数
)
