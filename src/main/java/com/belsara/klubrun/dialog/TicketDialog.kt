/*
 * Shows ticket options in a list anchored to the bottom of the screen, lets the user check one,
 * shows its price as the total, and hands the checked model to onOkClickListener when the next
 * button is tapped. Callers fill the list through setList after construction. The adapter holds
 * the same listText instance, so refilling that list in place keeps the adapter's data current.
 * is_captain chooses which price field the total shows.
 */
package com.belsara.klubrun.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.TicketAdapter
import com.belsara.klubrun.model.TicketModel
import com.belsara.tool.ToastUtil

class TicketDialog(var mContext: Context, var is_captain: Boolean = false) : Dialog(mContext, R.style.BottomDialog) {
    var listText: MutableList<TicketModel> = arrayListOf()
    lateinit var ticketAdapter: TicketAdapter
    var view: View

    init {
        val window: Window = window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setGravity(Gravity.BOTTOM)  //此处设置dialog显示的位置为底部
        val attributes: WindowManager.LayoutParams = window.attributes
        window.decorView.setPadding(0, 0, 0, 0)
        window.setWindowAnimations(R.style.BottomDialog_Animation)

        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        // The width and height changes only take effect once the edited attributes are assigned
        // back to the window.
        window.attributes = attributes
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // initView must run after setContentView, because its findViewById calls look up views
        // inside this inflated layout.
        view = View.inflate(context, R.layout.dialog_signup_pay, null)
        setContentView(view)
        initView()
        setCanceledOnTouchOutside(true)
    }

    /**
     * Clears and refills the existing list instead of replacing it, because ticketAdapter keeps a
     * reference to this exact list.
     */
    fun setList(list: List<TicketModel>) {
        listText.clear()
        listText.addAll(list)
        ticketAdapter.notifyDataSetChanged()
    }

    interface OnOkClickListener {
        fun onOkClick(model: TicketModel)
    }

    var onOkClickListener: OnOkClickListener? = null

    private fun initView() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dismiss()
        }
        findViewById<RecyclerView>(R.id.recyclerSignUpPayDialog).layoutManager = LinearLayoutManager(mContext)
        ticketAdapter = TicketAdapter(mContext, listText)
        ticketAdapter.setOnItemClickListener { _, _, position ->
            for (model in listText) {
                model.isChecked = listText.indexOf(model) == position
            }
            ticketAdapter.notifyDataSetChanged()
            // Captains see price1 in the total and everyone else sees price.
            if (is_captain) {
                findViewById<TextView>(R.id.textTotal).text = "${mContext.resources.getString(R.string.CNY)}${ticketAdapter.getChecked()?.price1}"
            } else {
                findViewById<TextView>(R.id.textTotal).text = "${mContext.resources.getString(R.string.CNY)}${ticketAdapter.getChecked()?.price}"
            }
        }
        findViewById<RecyclerView>(R.id.recyclerSignUpPayDialog).adapter = ticketAdapter
        findViewById<TextView>(R.id.textNext).setOnClickListener {
            val checked = ticketAdapter.getChecked()
            // With nothing checked, the dialog stays open and shows a toast instead of calling the
            // listener.
            if (checked != null) {
                onOkClickListener?.onOkClick(checked)
                dismiss()
            } else {
                ToastUtil.showShort("请选择组别")
            }
        }
    }
}
