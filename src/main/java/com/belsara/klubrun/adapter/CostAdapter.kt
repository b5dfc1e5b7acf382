/*
 * Lists CostModel entries in item_cost, showing each name and a price prefixed by the R.string.CNY
 * resource.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R
import com.belsara.klubrun.model.CostModel

class CostAdapter(var context: Context, data: MutableList<CostModel>) :
    BaseQuickAdapter<CostModel, BaseViewHolder>(R.layout.item_cost, data) {

    override fun convert(helper: BaseViewHolder, bean: CostModel) {
        helper.setText(R.id.text, bean.name)
        // The currency string and bean.price are joined with +, so the price appears in its plain
        // string form.
        helper.setText(R.id.textPrice, mContext.resources.getString(R.string.CNY) + bean.price)
    }
}
