package com.belsara.dialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.belsara.klubrun.R

/**
 * 加载中对话框：转圈加提示文字。cancelable decides whether the back key closes it; a touch
 * outside never does.
 */
open class RLoadingDialog(context: Context, cancelable: Boolean, message: String = "加载中...") :
    Dialog(context, R.style.rice_Dialog) {

    init {
        setContentView(R.layout.rice_dialog_loading)
        findViewById<TextView>(R.id.riceMessage).text = message
        setCancelable(cancelable)
        setCanceledOnTouchOutside(false)
    }
}
