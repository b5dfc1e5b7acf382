/*
 * Shows a full-screen, centered dialog whose text view builds up a log of timestamped entries,
 * newest first. The constructor sets up the window and inflates the layout before anything is
 * added, so addText depends on the views that setContentView puts in place. The text lives only in
 * the TextView, so each addText call reads it back and rebuilds it.
 */
package com.belsara.klubrun.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.TextOptionAdapter
import com.belsara.tool.TimeUtils

class DebugDialog : Dialog {

    var onOkClickListener: OnOkClickListener? = null
    var view: View
    var mContext: Context
    lateinit var textOptionAdapter: TextOptionAdapter

    constructor(mContext: Context) : super(mContext, R.style.centerDialog) {
        this.mContext = mContext

        // The Dialog superclass constructor has already created the window, so the non-null
        // assertion holds here.
        val window = window!!

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setGravity(Gravity.CENTER)

        val lp = window.attributes
        window.decorView.setPadding(0, 0, 0, 0)
        window.setWindowAnimations(R.style.BottomDialog_Animation) //添加动画


        lp.width = WindowManager.LayoutParams.MATCH_PARENT // 宽度
        lp.height = WindowManager.LayoutParams.MATCH_PARENT

        // The width and height changes take effect only once the edited attributes are assigned
        // back to the window.
        window.attributes = lp
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view = View.inflate(context, R.layout.dialog_debug, null)
        setContentView(view)
        setCanceledOnTouchOutside(true)

    }





    fun addText(str: String){
        // Prepends, so the newest entry and its timestamp appear at the top with earlier text kept
        // below. Each call adds a leading and trailing newline around the entry only.
        findViewById<TextView>(R.id.text).text = "\n" + TimeUtils.timestamp2Time(TimeUtils.getNowTimestamp().toString()) + "\n" + str + "\n" + findViewById<TextView>(R.id.text).text.toString()
    }



    interface OnOkClickListener {
        fun onOkClick(str: String)
    }

}
