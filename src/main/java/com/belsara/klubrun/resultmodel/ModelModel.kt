/*
 * Generic holder that wraps a single value of type T in the field model.
 */
package com.belsara.klubrun.resultmodel

data class ModelModel<T>(
    var model: T
)
