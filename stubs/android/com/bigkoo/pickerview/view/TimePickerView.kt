// Stand-in for Android-PickerView (com.bigkoo.pickerview.view): a dialog with date and time pickers that reports the chosen time.
package com.bigkoo.pickerview.view

import android.app.AlertDialog
import android.content.Context
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TimePicker
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

class TimePickerView(
    private val context: Context,
    private val listener: OnTimeSelectListener,
    start: Calendar?,
    end: Calendar?,
    type: BooleanArray,
    bgColor: Int?
) {
    private val datePicker = DatePicker(context)
    private val timePicker = TimePicker(context)
    private val content = LinearLayout(context)
    private var dialog: AlertDialog? = null

    init {
        content.orientation = LinearLayout.VERTICAL
        bgColor?.let { content.setBackgroundColor(it) }
        start?.let { datePicker.minDate = it.timeInMillis }
        end?.let { datePicker.maxDate = it.timeInMillis }
        timePicker.setIs24HourView(true)
        if (type.take(3).any { it }) content.addView(datePicker)
        // The time picker is shown when the hour or minute flag is set, and the seconds flag is
        // ignored (returnData always gives zero seconds), unlike Android-PickerView, which gives
        // each of the six flags its own wheel.
        if (type.getOrElse(3) { false } || type.getOrElse(4) { false }) content.addView(timePicker)
        setDate(start ?: Calendar.getInstance())
    }

    /** Sets the time the pickers show. */
    fun setDate(date: Calendar) {
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        timePicker.hour = date.get(Calendar.HOUR_OF_DAY)
        timePicker.minute = date.get(Calendar.MINUTE)
    }

    fun show() {
        if (dialog == null) {
            dialog = AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定") { _, _ -> returnData() }
                .create()
        }
        dialog!!.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    /** Hands the shown time, to the minute, to the listener and closes the dialog. */
    fun returnData() {
        val date = Calendar.getInstance().apply {
            clear()
            set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute, 0)
        }.time
        listener.onTimeSelect(date, content)
        dismiss()
    }
}
