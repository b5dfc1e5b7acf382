/*
 * The listener stays null until setOnOkClickListener is called, so until then OK only dismisses.
 * setInfo and setOkText write straight into the layout's views, so they work before or after
 * show().
 */
package com.belsara.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.belsara.klubrun.R

/**
 * 单按钮提示框：OK关闭对话框后回调。Uses the confirm layout with its cancel button hidden.
 */
class OkDialog(context: Context) : Dialog(context, R.style.rice_Dialog) {

    private var onOkClickListener: OnOkClickListener? = null

    init {
        setContentView(R.layout.rice_dialog_ok_cancel)
        // GONE rather than INVISIBLE, so the hidden cancel button leaves no gap.
        findViewById<View>(R.id.riceCancel).visibility = View.GONE
        findViewById<View>(R.id.riceOk).setOnClickListener {
            dismiss()
            onOkClickListener?.onOkClick()
        }
    }

    fun setInfo(info: String) {
        findViewById<TextView>(R.id.riceInfo).text = info
    }

    fun setOkText(text: String) {
        findViewById<TextView>(R.id.riceOk).text = text
    }

    fun setOnOkClickListener(listener: OnOkClickListener) {
        onOkClickListener = listener
    }

    /**
     * Not a fun interface, so Kotlin callers must pass an object expression.
     */
    interface OnOkClickListener {
        fun onOkClick()
    }
}
