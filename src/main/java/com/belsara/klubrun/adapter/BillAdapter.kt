/*
 * Fills each item_bill row with a BillModel's display name, update time and display price, all
 * shown as the model provides them.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R
import com.belsara.klubrun.model.BillModel

class BillAdapter(var context: Context, data: MutableList<BillModel>) :
    BaseQuickAdapter<BillModel, BaseViewHolder>(R.layout.item_bill, data) {

    override fun convert(helper: BaseViewHolder, bean: BillModel) {
        // setText returns the holder, so the three calls chain on one view holder.
        helper.setText(R.id.textName, bean.show_name)
            .setText(R.id.textTime, bean.updated_at)
            .setText(R.id.textPrice, bean.show_price)
    }
}
