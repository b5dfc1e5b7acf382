/*
 * Lists payment methods, each with an icon and a check mark drawn from the model's isChecked flag.
 * The selection lives in the models, so callers toggle isChecked and refresh the adapter to redraw
 * it.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R
import com.belsara.klubrun.model.TextImageModel

class PayFuncationAdapter(context: Context, data: MutableList<TextImageModel>) : BaseQuickAdapter<TextImageModel, BaseViewHolder>(R.layout.item_pay_funcation, data) {

    var context: Context

    init {
        this.context = context
    }

    override fun convert(helper: BaseViewHolder, bean: TextImageModel) {
        helper.setText(R.id.text, bean.text)
        val img = helper.getView<ImageView>(R.id.imgLeftAvatar)
        img.setImageResource(bean.imgId)
        val imgCheck = helper.getView<ImageView>(R.id.imgCheck)
        if (bean.isChecked) {
            imgCheck.setImageResource(R.drawable.icon_checked)
        } else {
            imgCheck.setImageResource(R.drawable.icon_uncheck)
        }
    }


    //获取选择支付方式
    fun getCheckedPosition(): Int {
        // Returns the index of the first model with isChecked set, or -1 when none is: flags
        // false, true, true give 1.
        for (model in data) {
            if (model.isChecked) {
                return data.indexOf(model)
            }
        }
        return -1
    }

}
