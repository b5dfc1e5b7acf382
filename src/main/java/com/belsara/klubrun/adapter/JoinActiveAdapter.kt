/*
 * Renders a user's activity sign-ups as item_active rows. convert derives a status label from
 * is_published and, for normal entries, from the nested activity's status. It then fills in title,
 * price, place and time, loads the activity image, and shows a track button only when a trajectory
 * file exists. A click on that button is passed out through OnShowMapClickListener as a position
 * in data.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.R
import com.belsara.klubrun.model.ActiveModel
import com.belsara.klubrun.model.CostModel
import com.belsara.klubrun.model.JoinActiveModel
import com.belsara.tool.TextUtils
import com.belsara.klubrun.web.RiceHttpK

class JoinActiveAdapter(context: Context, data: MutableList<JoinActiveModel<CostModel>>, status: Int = STATUS_NOSTART) :
    BaseQuickAdapter<JoinActiveModel<CostModel>, BaseViewHolder>(R.layout.item_active, data) {

    /**
     * MODE_* mark the viewer's role, team captain or joined member. STATUS_* are filter values
     * running from not started to all, and STATUS_NOSTART is the constructor default.
     */
    companion object {
        const val MODE_MANAGER = 0 //队长
        const val MODE_JOINED = 1 //已参与

        const val STATUS_NOSTART = 1  //未开始
        const val STATUS_ING = 2  //进行中
        const val STATUS_FINISHED = 3  //结束
        const val STATUS_ALL = 4  //全部

    }

    var context: Context
    var status: Int


    var onCancelClickListener: OnCancelClickListener? = null
    var onShowMapClickListener: OnShowMapClickListener? = null
    var onEditClickListener: OnEditClickListener? = null

    interface OnCancelClickListener {
        fun onCancelClick(position: Int)
    }

    interface OnShowMapClickListener {
        fun onShowMapClick(position: Int)
    }

    interface OnEditClickListener {
        fun onEditClick(position: Int)
    }

    var onSignupManagerClickListener: OnSignupManagerClickListener? = null


    interface OnSignupManagerClickListener {
        fun onSignupManagerClick(position: Int)
    }


    init {
        this.context = context
        this.status = status
    }

    override fun convert(helper: BaseViewHolder, bean: JoinActiveModel<CostModel>) {
        helper.setText(R.id.textTime, "创建时间：" + bean.created_at)
        // The label stays empty for any is_published value other than 1, 2, 8 or 9. It also stays
        // empty for value 2 when activity.status matches none of the five ActiveModel constants.
        var signStatus = ""


        // 1 means signed up and awaiting review, 8 means the activity was cancelled, and 9 means
        // the review was rejected. Only 2 looks at the activity's own phase.
        if (bean.is_published == 1) {
            signStatus = "已报名，待审核"
        } else if (bean.is_published == 2) {
            //正常
            if (bean.activity.status == ActiveModel.status_报名未开始) {
                signStatus = "报名未开始"
            } else if (bean.activity.status == ActiveModel.status_报名中) {
                signStatus = "活动报名中"
            } else if (bean.activity.status == ActiveModel.status_报名结束) {
                signStatus = "报名已截止"
            } else if (bean.activity.status == ActiveModel.status_进行中) {
                signStatus = "活动进行中"
            } else if (bean.activity.status == ActiveModel.status_已结束) {
                signStatus = "已完成"
            }
        } else if (bean.is_published == 8) {
            signStatus = "活动已取消"
        } else if (bean.is_published == 9) {
            signStatus = "已报名，审核未通过"
        }
        helper.setText(R.id.textStatus, signStatus)
        helper.setText(R.id.textTitle, bean.activity_name)
        helper.setText(R.id.textPrice, mContext.resources.getString(R.string.CNY) + bean.price)
        // Address and start time are put on two lines, split by a newline.
        helper.setText(2131296832, "地点：" + bean.activity.address + "\n时间：" + bean.activity.start_at)
        val img = helper.getView<ImageView>(R.id.imgLeftAvatar)
        GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, bean.activity.image), mContext.resources.getDimensionPixelOffset(R.dimen.dp_5), img)
        // The brush view is hidden with GONE in every row, so it takes no space.
        helper.setGone(R.id.brush, false)

        var frameLayout = helper.getView<FrameLayout>(R.id.frameManager)
        // When trajectory_file is empty, the track button is made INVISIBLE, not GONE, so the row
        // keeps its layout.
        helper.setVisible(R.id.frameManager, TextUtils.isNotEmpty(bean.activity.trajectory_file))
        frameLayout.setOnClickListener {
            if (onShowMapClickListener != null)
                // The listener and the position are read at click time. The listener may therefore
                // be set after binding, and indexOf follows the list as it is when clicked, giving
                // -1 if the bean was removed.
                onShowMapClickListener!!.onShowMapClick(data.indexOf(bean))
        }
        helper.setText(R.id.textManager, "查看轨迹")

    }

}
