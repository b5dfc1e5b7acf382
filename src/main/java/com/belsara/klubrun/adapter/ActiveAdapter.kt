/*
 * Binds ActiveModel rows into item_active cards and, depending on mode, turns the bottom
 * frameManager area into an action button. convert first derives a status label from is_published
 * and, for approved entries, from status. The same two fields then choose both the action text and
 * which listener a tap reaches. Callers set the four optional listener fields and receive the
 * row's index in data at click time, not at bind time. In MODE_JOINED every row offers only the
 * map action.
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
import com.belsara.tool.TextUtils
import com.belsara.klubrun.web.RiceHttpK

/**
 * mode picks between the MODE_MANAGER and MODE_JOINED branches of convert; any other value binds
 * only the common fields and leaves frameManager's click listener and textManager as they were.
 */
class ActiveAdapter(var context: Context, data: MutableList<ActiveModel<CostModel>>, var mode: Int = MODE_MANAGER, var status: Int = STATUS_NOSTART) :
    BaseQuickAdapter<ActiveModel<CostModel>, BaseViewHolder>(R.layout.item_active, data) {

    companion object {
        /*
         MODE_JOINED        已参与模式
         MODE_MANAGER       管理模式
        * */
        const val MODE_MANAGER = 0
        const val MODE_JOINED = 1

        const val STATUS_NOSTART = 1    //未开始
        const val STATUS_ING = 2        //进行中
        const val STATUS_FINISHED = 3   //已结束
        const val STATUS_ALL = 4        //不限
    }

    /*
    * 编辑点击事件
    * */
    interface OnEditClickListener {
        fun onEditClick(position: Int)
    }

    /**
     * Each listener field is nullable and is called with ?., so a tap with no listener registered
     * does nothing.
     */
    var onEditClickListener: OnEditClickListener? = null

    /*
    * 查看轨迹点击事件
    * */
    interface OnShowMapClickListener {
        fun onShowMapClick(position: Int)
    }

    var onShowMapClickListener: OnShowMapClickListener? = null

    /*
    * 取消点击事件
    * */
    interface OnCancelClickListener {
        fun onCancelClick(position: Int)
    }

    var onCancelClickListener: OnCancelClickListener? = null

    /*
    * 报名管理点击事件
    * */
    interface OnSignupManagerClickListener {
        fun onSignupManagerClick(position: Int)
    }

    var onSignupManagerClickListener: OnSignupManagerClickListener? = null

    override fun convert(helper: BaseViewHolder, bean: ActiveModel<CostModel>) {

        helper.setText(R.id.textTime, "创建时间：" + bean.created_at)

        //1  待审核   2 审核通过  8 取消 9 审核不通过
        val statusText = when (bean.is_published) {
            ActiveModel.publish_待审核 -> "待审核"
            ActiveModel.publish_审核通过 -> {
                when (bean.status) {
                    ActiveModel.status_报名未开始 -> "报名未开始"
                    ActiveModel.status_报名中 -> "活动报名中"
                    ActiveModel.status_报名结束 -> "报名已截止"
                    ActiveModel.status_进行中 -> "活动进行中"
                    ActiveModel.status_已结束 -> "已完成"
                    else -> ""
                }
            }
            ActiveModel.publish_被取消 -> "活动已取消"
            ActiveModel.publish_被拒绝 -> "审核未通过"
            else -> ""
        }

        helper.setText(R.id.textStatus, statusText)
        helper.setText(R.id.textName, bean.name)
        helper.setText(R.id.textPrice, bean.price_str)
        helper.setText(R.id.textContent, "地点：" + bean.address + "\n时间：" + bean.start_at)

        val imageView = helper.getView<ImageView>(R.id.imgActive)
        // The URL is built from RiceHttpK.base_url and bean.image, and the pixel size of
        // R.dimen.dp_5 is passed to the loader with it.
        GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, bean.image), mContext.resources.getDimensionPixelOffset(R.dimen.dp_5), imageView)

        // BaseViewHolder.setGone shows the view when the condition is true and sets GONE
        // otherwise. The privacy icon therefore appears only for approved entries in the two
        // signup states whose is_show_tip is above zero.
        helper.setGone(R.id.imgPrivacy, bean.is_show_tip > 0 && bean.is_published == ActiveModel.publish_审核通过 && (bean.status == ActiveModel.status_报名中 || bean.status == ActiveModel.status_报名结束))

        val frameManager = helper.getView<FrameLayout>(R.id.frameManager)
        // setVisible hides with INVISIBLE rather than GONE, so cancelled entries keep the frame's
        // space but show no action.
        helper.setVisible(R.id.frameManager, bean.is_published != ActiveModel.publish_被取消)

        when (mode) {
            MODE_MANAGER -> {
                //管理模式
                with(frameManager) {
                    // The listener reads is_published and status from the bean captured at bind
                    // time, and it reads them only when tapped; rebinding the holder replaces it.
                    setOnClickListener {
                        when (bean.is_published) {
                            ActiveModel.publish_审核通过 -> {//审核通过
                                when (bean.status) {
                                    ActiveModel.status_报名未开始 -> {//报名未开始 显示地图
                                        // indexOf looks the bean up by equality when tapped, so it
                                        // returns the first equal entry, or -1 if the bean is no
                                        // longer in data.
                                        onShowMapClickListener?.onShowMapClick(data.indexOf(bean))
                                    }
                                    ActiveModel.status_报名中, ActiveModel.status_报名结束 -> {//报名中
                                        onSignupManagerClickListener?.onSignupManagerClick(data.indexOf(bean))
                                    }
                                    ActiveModel.status_进行中, ActiveModel.status_已结束 -> {//进行中  5 已完成 显示地图
                                        onShowMapClickListener?.onShowMapClick(data.indexOf(bean))
                                    }
                                }
                            }
                            ActiveModel.publish_被拒绝 -> {//审核未通过 编辑
                                onEditClickListener?.onEditClick(data.indexOf(bean))
                            }
                            ActiveModel.publish_待审核 -> {//审核中 显示取消活动
                                onCancelClickListener?.onCancelClick(data.indexOf(bean))
                            }
                        }
                    }
                }

                // Case by case, each label names the listener that the click routing above sends a
                // tap to. An is_published value other than these three ends convert at the else
                // branch without touching textManager; this includes publish_被取消, whose frame is
                // already hidden.
                val managerText = when (bean.is_published) {
                    ActiveModel.publish_审核通过 -> {
                        when (bean.status) {
                            ActiveModel.status_报名未开始 -> "查看轨迹"
                            ActiveModel.status_报名中, ActiveModel.status_报名结束 -> "报名管理"
                            ActiveModel.status_进行中, ActiveModel.status_已结束 -> "查看轨迹"
                            else -> {
                                // An approved entry with an unlisted status also ends convert
                                // here, leaving textManager's text and visibility as they were.
                                return
                            }
                        }
                    }
                    ActiveModel.publish_被拒绝 -> "编辑活动"
                    ActiveModel.publish_待审核 -> "取消活动"
                    else -> return
                }
                helper.setText(R.id.textManager, managerText)
                // 查看轨迹只在有轨迹文件时显示
                if (bean.is_published == ActiveModel.publish_审核通过 && bean.status != ActiveModel.status_报名中 && bean.status != ActiveModel.status_报名结束) {
                    // For approved entries outside the two signup states, the map label shows only
                    // when trajectory_file is non-empty. For example, status_进行中 with an empty
                    // trajectory_file hides textManager, though the frame still takes taps.
                    helper.setGone(R.id.textManager, TextUtils.isNotEmpty(bean.trajectory_file))
                } else {
                    // Signup management, edit and cancel labels always show.
                    helper.setGone(R.id.textManager, true)
                }
            }
            MODE_JOINED -> {
                //已参与模式
                with(frameManager) {
                    setOnClickListener {
                        // Joined rows send every tap to the map listener whatever the publish or
                        // signup state; this branch does not set textManager's visibility.
                        onShowMapClickListener?.onShowMapClick(data.indexOf(bean))
                    }
                }
                helper.setText(R.id.textManager, "查看轨迹")
            }
        }
    }
}
