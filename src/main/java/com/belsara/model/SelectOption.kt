/*
 * Contract for selectable items: a display label plus a mutable checked flag.
 */
package com.belsara.model

/**
 * 可选项：TextOptionDialog显示getOptionString()，并用isChecked/setChecked记录选中状态。
 */
interface SelectOption {
    fun getOptionString(): String

    fun isChecked(): Boolean

    fun setChecked(isChecked: Boolean)
}
