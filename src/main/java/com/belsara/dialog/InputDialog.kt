package com.belsara.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belsara.klubrun.R

/**
 * 输入框对话框。OK dismisses, hands the typed text to the listener and empties the field; the
 * caller checks the text itself.
 */
class InputDialog(context: Context, hint: String) : Dialog(context, R.style.rice_Dialog) {

    private var onOkClickListener: OnOkClickListener? = null

    /** The text in the field; setting it prefills the field. */
    var content: String
        get() = findViewById<EditText>(R.id.riceInput).text.toString()
        set(value) {
            findViewById<EditText>(R.id.riceInput).setText(value)
        }

    init {
        setContentView(R.layout.rice_dialog_input)
        findViewById<EditText>(R.id.riceInput).hint = hint
        findViewById<View>(R.id.riceCancel).setOnClickListener { cancel() }
        findViewById<View>(R.id.riceOk).setOnClickListener {
            val str = content
            dismiss()
            content = ""
            onOkClickListener?.onOkClick(str)
        }
    }

    /** A String overload, so it wins over Dialog.setTitle(CharSequence). Shows the title row. */
    fun setTitle(title: String) {
        val view = findViewById<TextView>(R.id.riceTitle)
        view.text = title
        view.visibility = View.VISIBLE
    }

    fun setOnOkClickListener(listener: OnOkClickListener) {
        onOkClickListener = listener
    }

    fun interface OnOkClickListener {
        fun onOkClick(str: String)
    }
}
