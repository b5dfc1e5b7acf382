/*
 * Holds one shared key listener for ID-card fields that accepts only digits and x or X, and
 * reports plain text as its input type.
 */
package com.belsara.tool

import android.text.InputType
import android.text.method.NumberKeyListener

/**
 * EditView功能集合
 *
 */
class EditUtils {
    companion object {

        /**
         * 字符只可为数字和XxX
         */
        var idCardKeyListener: NumberKeyListener = object : NumberKeyListener() {
            override fun getAcceptedChars(): CharArray {
                return "0123456789xX".toCharArray()
            }

            override fun getInputType(): Int {
                return InputType.TYPE_CLASS_TEXT
            }
        }
    }
}
