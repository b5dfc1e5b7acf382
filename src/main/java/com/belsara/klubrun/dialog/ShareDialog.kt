/*
 * Shows a bottom-anchored sheet that lists share targets in a four-column grid and reports the
 * chosen target to a listener. The constructor stores hasReport before initView runs, because
 * initView uses it to decide whether to append a report option. The same list backs the adapter
 * and is indexed on click, so positions in both line up. Tapping an option, the close icon or the
 * cancel text dismisses the dialog. Only option taps notify onOkClickListener, and they pass along
 * the tapped model's target.
 */
package com.belsara.klubrun.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.ShareAdapter
import com.belsara.klubrun.model.ShareOptionModel

class ShareDialog : Dialog {

    var onOkClickListener: OnOkClickListener? = null
    var view: View
    var mContext: Context
    lateinit var shareAdapter: ShareAdapter
    /**
     * This must be set before initView runs; changing it later does not add or remove the report
     * option.
     */
    var hasReport = false
    val list: MutableList<ShareOptionModel> = mutableListOf()

    constructor(mContext: Context, hasReport: Boolean = false) : super(mContext, R.style.BottomDialog) {
        this.mContext = mContext
        this.hasReport = hasReport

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
        view = View.inflate(context, R.layout.dialog_share, null)
        setContentView(view)
        // This runs after setContentView because initView finds its views by id in the inflated
        // layout.
        initView()
        setCanceledOnTouchOutside(true)

    }


    private fun initView() {
        list.add(ShareOptionModel(R.drawable.icon_share_qq, "QQ", 8))
        list.add(ShareOptionModel(R.drawable.icon_share_qqzone, "QQ空间", 16))
        list.add(ShareOptionModel(R.drawable.icon_share_wx, "微信好友", 1))
        list.add(ShareOptionModel(R.drawable.icon_share_wx_circle, "微信朋友圈", 2))
        // When hasReport is true the list holds five entries, so the four-column grid pushes the
        // report option onto a second row.
        if (hasReport){
            list.add(ShareOptionModel(R.drawable.icon_feedback, "举报", -1))
        }
        shareAdapter = ShareAdapter(mContext, list)
        shareAdapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The dialog starts closing before the listener runs. The listener is optional and
                // is skipped when null.
                dismiss()
                onOkClickListener?.onOkClick(list[position].target)
            }
        }
        findViewById<RecyclerView>(R.id.recycler).layoutManager = GridLayoutManager(mContext, 4)
        findViewById<RecyclerView>(R.id.recycler).adapter = shareAdapter


        findViewById<ImageView>(R.id.imgClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })
        findViewById<TextView>(R.id.textCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })
    }





    interface OnOkClickListener {
        fun onOkClick(target: Int)
    }

}
