/*
 * Mutable data class holding a single is_same string, empty by default.
 */
package com.belsara.klubrun.model

data class CityChangeModel(
    var is_same: String = ""
)
