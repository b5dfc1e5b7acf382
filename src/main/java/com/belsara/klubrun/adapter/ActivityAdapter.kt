/*
 * Shows each ActivityModel's name on a button in the item_button layout.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R
import com.belsara.klubrun.model.ActivityModel

class ActivityAdapter(var context: Context, data: MutableList<ActivityModel>) :
    BaseQuickAdapter<ActivityModel, BaseViewHolder>(R.layout.item_button, data) {

    override fun convert(helper: BaseViewHolder, bean: ActivityModel) {
        with(helper) {
            setText(R.id.btn, bean.name)
            // addOnClickListener routes taps on the button to the adapter's item-child click
            // listener, which receives the row position.
            addOnClickListener(R.id.btn)
        }
    }
}
