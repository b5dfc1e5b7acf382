/*
 * Shows a bottom sheet with an optional title and a vertical list of text choices, and passes the
 * tapped string to a listener. The caller's list is kept by reference and handed to the adapter,
 * so setList refills that same list in place and notifies the adapter instead of building a new
 * one. initView must run after setContentView and before setList, because setList uses the adapter
 * that initView creates.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.TextOptionAdapter

class TextOptionDialog : Dialog {

    var onOkClickListener: OnOkClickListener? = null
    var view: View
    var mContext: Context
    var listText: MutableList<String>
    lateinit var textOptionAdapter: TextOptionAdapter

    constructor(mContext: Context, listText: MutableList<String>) : super(mContext, R.style.centerDialog) {
        this.mContext = mContext
        this.listText = listText

        val window = window!!

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setGravity(Gravity.BOTTOM)

        val lp = window.attributes
        window.decorView.setPadding(0, 0, 0, 0)
        window.setWindowAnimations(R.style.BottomDialog_Animation) //添加动画


        lp.width = WindowManager.LayoutParams.MATCH_PARENT // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        window.attributes = lp
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view = View.inflate(context, R.layout.dialog_text_option, null)
        setContentView(view)
        initView()
        setCanceledOnTouchOutside(true)

    }

    fun setTitle(str: String){
        findViewById<TextView>(R.id.textTitle).text = str
    }


    /**
     * An empty list is ignored and the current options stay visible. Otherwise the contents are
     * replaced: for example, three old entries followed by two new ones leaves exactly the two new
     * ones.
     */
    fun setList(list: MutableList<String>){
        if (list.size > 0){
            listText.clear()
            listText.addAll(list)
            textOptionAdapter.notifyDataSetChanged()
        }

    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(mContext)
        // Tapping viewDismiss closes the dialog without choosing an option.
        findViewById<View>(R.id.viewDismiss).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })

        textOptionAdapter = TextOptionAdapter(mContext, listText)
        textOptionAdapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                dismiss()
                textOptionAdapter.notifyDataSetChanged()
                // The string is read from listText at click time, so it reflects any setList call
                // made after the dialog was built.
                onOkClickListener?.onOkClick(listText[position])
            }
        }
        findViewById<RecyclerView>(R.id.recycler).adapter = textOptionAdapter
    }



    interface OnOkClickListener {
        fun onOkClick(str: String)
    }

}
