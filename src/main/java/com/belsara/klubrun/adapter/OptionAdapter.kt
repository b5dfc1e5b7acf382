/*
 * Shows each OptionModel as an item_option row with its title and content. The arrow is visible
 * only when hasArrow is true; otherwise it is invisible but still takes its space.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R
import com.belsara.klubrun.model.OptionModel

class OptionAdapter(context: Context, data: MutableList<OptionModel>) : BaseQuickAdapter<OptionModel, BaseViewHolder>(R.layout.item_option, data) {

    var context: Context

    init {
        this.context = context
    }

    override fun convert(helper: BaseViewHolder, bean: OptionModel) {
        helper.setText(R.id.textTitle, bean.title)
        helper.setText(R.id.text, bean.content)
        helper.setVisible(R.id.imgArrow, bean.hasArrow)
    }

}
