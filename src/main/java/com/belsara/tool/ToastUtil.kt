package com.belsara.tool

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast

/**
 * Toast工具。init must be given the application once, before the first toast.
 */
@SuppressLint("StaticFieldLeak")
object ToastUtil {

    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun showShort(msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun showLong(msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
