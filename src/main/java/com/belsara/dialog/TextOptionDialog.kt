package com.belsara.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.belsara.klubrun.R
import com.belsara.model.SelectOption

/**
 * 底部选项列表，显示每项的getOptionString()。A tap checks that option only, dismisses, and calls
 * the listener with it. The checked option is shown in the accent colour.
 */
class TextOptionDialog<T : SelectOption>(context: Context, private val options: MutableList<T>) :
    Dialog(context, R.style.rice_Dialog) {

    private var onOkClickListener: OnOkClickListener<T>? = null

    init {
        setContentView(R.layout.rice_dialog_text_option)
        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        findViewById<View>(R.id.riceCancel).setOnClickListener { cancel() }
        setCanceledOnTouchOutside(true)
    }

    /** Rows are rebuilt on every show, so they follow the options' current checked state. */
    override fun onStart() {
        super.onStart()
        val list = findViewById<LinearLayout>(R.id.riceOptions)
        list.removeAllViews()
        for (option in options) {
            val row = layoutInflater.inflate(R.layout.rice_item_option, list, false) as TextView
            row.text = option.getOptionString()
            row.setTextColor(context.resources.getColor(if (option.isChecked()) R.color.rice_accent else R.color.rice_text))
            row.setOnClickListener {
                options.forEach { it.setChecked(it === option) }
                dismiss()
                onOkClickListener?.onOkClick(option)
            }
            list.addView(row)
        }
    }

    /** A String overload, so it wins over Dialog.setTitle(CharSequence). */
    fun setTitle(title: String) {
        findViewById<TextView>(R.id.riceTitle).text = title
    }

    fun setOnOkClickListener(listener: OnOkClickListener<T>) {
        onOkClickListener = listener
    }

    interface OnOkClickListener<T> {
        fun onOkClick(t: T)
    }
}
