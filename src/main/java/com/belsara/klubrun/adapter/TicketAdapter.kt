/*
 * Shows ticket options with their name and two prices, each price prefixed by the CNY string
 * resource. A checked ticket gets the check image and a red border; an unchecked one gets a grey
 * border. The adapter never changes isChecked itself, so the host sets the flags and refreshes.
 * getChecked then reads the selection back from the data.
 */
package com.belsara.klubrun.adapter

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R
import com.belsara.klubrun.model.TicketModel

@Suppress("DEPRECATION")
class TicketAdapter(context: Context, data: List<TicketModel>) : BaseQuickAdapter<TicketModel, BaseViewHolder>(R.layout.item_ticket, data) {
    var context: Context = context

    override fun convert(helper: BaseViewHolder, bean: TicketModel) {
        helper.setText(R.id.textName, bean.name)
        helper.setText(R.id.textPrice, mContext.resources.getString(R.string.CNY) + bean.price)
        helper.setText(R.id.textVipPrice, mContext.resources.getString(R.string.CNY) + bean.price1)

        helper.setVisible(R.id.imgChecked, bean.isChecked)
        if (bean.isChecked) {
            helper.setBackgroundRes(R.id.constraintRoot, R.drawable.border_red_r5)
        } else {
            helper.setBackgroundRes(R.id.constraintRoot, R.drawable.border_graye6_r5)
        }

    }

    /**
     * Returns the first checked ticket in list order, or null when none is checked or the list is
     * empty.
     */
    fun getChecked(): TicketModel? {
        for (ticket in data) {
            if (ticket.isChecked) {
                return ticket
            }
        }
        return null
    }

}
