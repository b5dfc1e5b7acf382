/*
 * Lists plain strings as text rows and draws a divider under every row except the last.
 */
package com.belsara.klubrun.adapter

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R

@Suppress("DEPRECATION")
class TextOptionAdapter(context: Context, data: List<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_text_select, data) {
    override fun convert(helper: BaseViewHolder, bean: String) {
        helper.setText(R.id.text, bean)
        // With three items, positions 0 and 1 show the line and position 2, the lastIndex, hides
        // it.
        helper.setVisible(R.id.line, helper.adapterPosition != data.lastIndex)
    }
}
