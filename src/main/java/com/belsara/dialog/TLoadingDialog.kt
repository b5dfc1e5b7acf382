package com.belsara.dialog

import android.content.Context

/**
 * 加载中对话框，与RLoadingDialog相同。
 */
class TLoadingDialog(context: Context, cancelable: Boolean, message: String = "加载中...") :
    RLoadingDialog(context, cancelable, message)
