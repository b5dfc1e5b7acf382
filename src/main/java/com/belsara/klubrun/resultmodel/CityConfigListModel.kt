/*
 * Holds a list of CityModel entries, empty by default.
 */
package com.belsara.klubrun.resultmodel

import com.belsara.klubrun.model.CityModel

data class CityConfigListModel(
    var cityConfigList: List<CityModel> = mutableListOf()
)
