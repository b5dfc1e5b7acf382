package com.belsara.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.belsara.klubrun.R

/**
 * 确认/取消对话框。OK dismisses and then calls its listener. Cancel calls its listener and then
 * cancels, so an OnCancelListener runs too. With cancelable false neither the back key nor a touch
 * outside closes it.
 * The layout must hold the TextViews riceTitle, riceInfo, riceOk and riceCancel.
 */
class OkCancelDialog(context: Context, cancelable: Boolean = true, layoutId: Int = R.layout.rice_dialog_ok_cancel) :
    Dialog(context, R.style.rice_Dialog) {

    constructor(context: Context, layout: Int, cancelable: Boolean = true) : this(context, cancelable, layout)

    // The setters are renamed on the JVM so that setOkText/setCancleText/setOnOkClickListener
    // below can be declared as functions too.
    var okText: CharSequence
        get() = findViewById<TextView>(R.id.riceOk).text
        @JvmName("okTextProperty") set(value) {
            findViewById<TextView>(R.id.riceOk).text = value
        }

    var cancleText: CharSequence
        get() = findViewById<TextView>(R.id.riceCancel).text
        @JvmName("cancleTextProperty") set(value) {
            findViewById<TextView>(R.id.riceCancel).text = value
        }

    var onOkClickListener: OnOkClickListener? = null
        @JvmName("onOkClickListenerProperty") set

    private var onCancelClickListener: OnCancelClickListener? = null

    init {
        setContentView(layoutId)
        setCancelable(cancelable)
        setCanceledOnTouchOutside(cancelable)
        findViewById<View>(R.id.riceOk).setOnClickListener {
            dismiss()
            onOkClickListener?.onOkClick()
        }
        findViewById<View>(R.id.riceCancel).setOnClickListener {
            onCancelClickListener?.onCancelClick()
            cancel()
        }
    }

    /** A String overload, so it wins over Dialog.setTitle(CharSequence). Shows the title row. */
    fun setTitle(title: String) {
        val view = findViewById<TextView>(R.id.riceTitle)
        view.text = title
        view.visibility = View.VISIBLE
    }

    fun setInfo(info: String) {
        findViewById<TextView>(R.id.riceInfo).text = info
    }

    fun setOkText(text: String) {
        okText = text
    }

    fun setCancleText(text: String) {
        cancleText = text
    }

    fun setOnOkClickListener(listener: OnOkClickListener) {
        onOkClickListener = listener
    }

    fun setOnCancelClickListener(listener: OnCancelClickListener) {
        onCancelClickListener = listener
    }

    fun interface OnOkClickListener {
        fun onOkClick()
    }

    fun interface OnCancelClickListener {
        fun onCancelClick()
    }
}
