/*
 * Validates each edit against the full text it would produce.
 */
package com.belsara.tool

import android.text.InputFilter
import android.text.Spanned

/**
 * 限制输入的小数位数：结果超过digits位小数或含第二个小数点时，本次输入不生效。
 */
class DecimalDigitsInputFilter(private val digits: Int) : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // Rebuilds the would-be text. For example, dest "3.1" with "45" typed at the end and
        // digits 2 gives "3.145", which has three decimals, so "" drops the keystrokes.
        val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        val dot = result.indexOf('.')
        if (dot >= 0 && (result.indexOf('.', dot + 1) >= 0 || result.length - dot - 1 > digits)) {
            return ""
        }
        // null keeps the input as typed
        return null
    }
}
