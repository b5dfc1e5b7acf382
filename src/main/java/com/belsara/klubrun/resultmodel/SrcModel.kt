/*
 * Holds a single src string, which is empty by default.
 */
package com.belsara.klubrun.resultmodel

data class SrcModel(
    var src: String = ""
)
