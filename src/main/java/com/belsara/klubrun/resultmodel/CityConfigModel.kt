/*
 * Wraps one CityModel in the field city_config, defaulting to a new CityModel, and is
 * Serializable.
 */
package com.belsara.klubrun.resultmodel

import com.belsara.klubrun.model.CityModel

import java.io.Serializable

data class CityConfigModel(
    var city_config: CityModel = CityModel()
) : Serializable
