// Stand-in for Android-PickerView (com.bigkoo.pickerview.builder): the builder that configures a TimePickerView.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import java.util.Calendar

class TimePickerBuilder(private val context: Context, private val listener: OnTimeSelectListener) {
    private var start: Calendar? = null
    private var end: Calendar? = null
    private var type = booleanArrayOf(true, true, true, false, false, false)
    private var bgColor: Int? = null

    fun setRangDate(startDate: Calendar?, endDate: Calendar?) = apply { start = startDate; end = endDate }

    /** Which of year, month, day, hour, minute, second are picked. */
    fun setType(type: BooleanArray) = apply { this.type = type }

    fun setBgColor(color: Int) = apply { bgColor = color }

    // Wheel styling has no counterpart in the plain dialog this stand-in shows.
    @Suppress("UNUSED_PARAMETER") fun isCyclic(cyclic: Boolean) = this
    @Suppress("UNUSED_PARAMETER") fun setTitleColor(color: Int) = this
    @Suppress("UNUSED_PARAMETER") fun setSubmitColor(color: Int) = this
    @Suppress("UNUSED_PARAMETER") fun setCancelColor(color: Int) = this
    @Suppress("UNUSED_PARAMETER") fun setTitleBgColor(color: Int) = this
    @Suppress("UNUSED_PARAMETER") fun setTextColorCenter(color: Int) = this

    fun build() = TimePickerView(context, listener, start, end, type, bgColor)
}
