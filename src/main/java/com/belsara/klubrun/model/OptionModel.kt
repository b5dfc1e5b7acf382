/*
 * Holds a title and content, both empty by default; hasArrow defaults to true.
 */
package com.belsara.klubrun.model

data class OptionModel(
        var title:String = "",
        var content:String = "",
        var hasArrow:Boolean = true
)
