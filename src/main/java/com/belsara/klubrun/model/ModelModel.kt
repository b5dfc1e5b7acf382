/*
 * Wraps a single mutable value of any type T under model.
 */
package com.belsara.klubrun.model

data class ModelModel<T>(
        var model:T
)
