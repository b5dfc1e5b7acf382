/*
 * Pairs a name with a target class and optional Bundle.
 */
package com.belsara.klubrun.model

import android.os.Bundle

data class ActivityModel(var name: String = "",
                         var toClass: Class<*>?,
                         var bundle: Bundle? = null)
