/*
 * Holds one signup field as a name, key and unit, a display mode taken from the constants below,
 * Android input settings, and the value entered.
 */
package com.belsara.klubrun.model

import android.text.InputFilter
import android.text.InputType

data class SignupInfoModel(
    var name: String = "",
    var key: String = "",
    var unit: String = "",
    var mode: Int = MODE_TEXT,
    var hasSpace: Boolean = false,
    var inputType: Int = InputType.TYPE_CLASS_TEXT,
    var maxLength: Int = -1,
    var inputListener: InputFilter? = null,

    var value: String = ""
) {

    /**
     * Values for mode; a new model starts with MODE_TEXT.
     */
    companion object {
        const val MODE_TEXT = 0
        const val MODE_EDIT = 1
        const val MODE_EDIT_UNIT = 2
        const val MODE_BIG_EDIT = 3
        const val MODE_TEXT_NO_ARROW = 4


    }

}
