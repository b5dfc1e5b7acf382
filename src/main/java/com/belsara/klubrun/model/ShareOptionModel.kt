/*
 * Holds one share option as an image id, a text and an integer target.
 */
package com.belsara.klubrun.model

data class ShareOptionModel(
    var imgId: Int = 0,
    var text: String = "",
    var target: Int = 0
)
