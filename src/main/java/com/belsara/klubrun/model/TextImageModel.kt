/*
 * Pairs a text with an integer and a string image reference, plus a checked flag.
 */
package com.belsara.klubrun.model

data class TextImageModel(
    var text:String ="",
    var imgId:Int =0,
    var imgStr:String ="",
    var isChecked:Boolean = false
)
