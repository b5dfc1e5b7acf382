/*
 * Describes a city with nested child cities and exposes it to the indexable list library through
 * IndexableEntity.
 */
package com.belsara.klubrun.model

import me.yokeyword.indexablerv.IndexableEntity

/**
 * 城市
 */
data class CityModel(
    var adcode: String = "",
    var level: String = "",
    var name: String = "",
    var parent_id: String = "",
    var children: MutableList<CityModel> = mutableListOf()
) : IndexableEntity {

    /**
     * Empty, so any index or pinyin value the library passes in is dropped.
     */
    override fun setFieldIndexBy(indexField: String?) {

    }

    override fun setFieldPinyinIndexBy(pinyin: String?) {

    }

    /**
     * The index is always the current name.
     */
    override fun getFieldIndexBy(): String {
        return this.name
    }
}
