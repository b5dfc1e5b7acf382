/*
 * Binds each ReviewModel to an item_review row with name, price, published name, city name, avatar
 * and a check icon drawn from isChecked. Selection lives on each model's isChecked flag, which
 * selectedAll and the getSelected methods read or write in mData directly. A tap on the check
 * frame only reports the position and the all-selected state to onSelectedListener, so the
 * listener has to change isChecked and refresh for the icon to change. mode only shows or hides
 * that icon.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.R
import com.belsara.klubrun.model.ReviewModel
import com.belsara.tool.TextUtils
import com.belsara.klubrun.web.RiceHttpK

class ReviewAdapter(var context: Context, data: MutableList<ReviewModel>, var mode: Int = MODE_EDIT) : BaseQuickAdapter<ReviewModel, BaseViewHolder>(R.layout.item_review, data) {
    var onSelectedListener: OnSelectedListener? = null
    var onNumberChangeListener: OnNumberChangeListener? = null

    override fun convert(helper: BaseViewHolder, bean: ReviewModel) {


        // An empty price leaves textPrice blank instead of showing the currency symbol alone.
        helper.setText(R.id.textName, bean.user_name)
            .setText(R.id.textPrice, if (TextUtils.isNotEmpty(bean.price)) mContext.resources.getString(R.string.CNY) + bean.price else "")
            .setText(R.id.textStatus, bean.published_name)
            .setText(R.id.textTime, bean.city_config_name)
        val imgIcon = helper.getView<ImageView>(R.id.imgIcon)
        val frameCheck = helper.getView<FrameLayout>(R.id.frameCheck)
        GlideLoadUtils.getInstance().glideLoad(context, TextUtils.getImgUrl(RiceHttpK.base_url, bean.user_avatar), imgIcon, R.drawable.pub_placeholder_header)
        //选中与否
        if (bean.isChecked) {
            helper.setImageDrawable(R.id.imgCheck, mContext.resources.getDrawable(R.drawable.icon_checked))
        } else {
            helper.setImageDrawable(R.id.imgCheck, mContext.resources.getDrawable(R.drawable.icon_uncheck))
        }


        frameCheck.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The index is looked up when the row is tapped, not when it is bound, so it
                // matches the bean's current place in mData; it is -1 if the bean has since been
                // removed.
                onSelectedListener?.onSelected(mData.indexOf(bean), isSelectedAll())
            }
        })

        //是否显示多选view
        helper.setGone(R.id.imgCheck,mode==MODE_EDIT)

    }

    /**
     * 所有选中
     */
    fun selectedAll(checked: Boolean) {
        mData.map { it.isChecked = checked }
        notifyDataSetChanged()

    }

    /**
     * 是否全选
     */
    fun isSelectedAll() = mData.none { !it.isChecked }

    /**
     * 已经选中的个数
     */
    fun getSelectedNums() = mData.filter { it.isChecked }.size

    /**
     * 已经选中的items
     */
    fun getSelectedItems(): List<ReviewModel> = mData.filter { it.isChecked }

    /**
     * 已经选中的ids
     */
    fun getSelectedIds(): String {
        var result = ""
        // Checked ids 3 and 7 build "3,7,", and the trailing comma is then cut to give "3,7"; with
        // nothing checked the result stays an empty string.
        mData.filter { it.isChecked }.map { result += (it.id.toString() + ",") }
        if (result.length > 1 && result.endsWith(",")) {
            result = result.substring(0, result.lastIndex)
        }
        return result

    }



    interface OnSelectedListener {
        fun onSelected(position: Int, isSelectedAll: Boolean)
    }

    interface OnNumberChangeListener {
        fun onNumberChange(number: Int)
    }

    companion object {
        const val MODE_EDIT=0   //可编辑，显示多选
        const val MODE_SHOW=1  //不可编辑，隐藏多选
    }

}
