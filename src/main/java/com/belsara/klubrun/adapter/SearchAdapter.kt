/*
 * Shows each search string in the text view of an item_search row, with no other binding or click
 * handling.
 */
package com.belsara.klubrun.adapter

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R

class SearchAdapter(var context: Context, data: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_search, data) {

    override fun convert(helper: BaseViewHolder, bean: String) {
        helper.setText(R.id.text, bean)

    }
}
