/*
 * Shows a vertical list of strings in the cost row layout, filling only its text view.
 */
package com.belsara.klubrun.adapter

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R

@Suppress("DEPRECATION")
//垂直adapter
class VertAdapter(context: Context, data: List<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_cost, data) {
    var context: Context = context
    override fun convert(helper: BaseViewHolder, bean: String) {
        helper.setText(R.id.text, bean)
        // The layout's price view stays hidden, because each item is only a string with no price.
        helper.setVisible(R.id.textPrice, false)
    }
}
