/*
 * Holds two lists of the same element type, each empty by default.
 */
package com.belsara.klubrun.model

data class HomeDataModel<T>(
    var lists1: List<T> = arrayListOf(),
    var lists2: List<T> = arrayListOf(),
)
