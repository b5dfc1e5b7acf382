/*
 * Binds each ShareOptionModel to an item_share row, setting the label from text and the icon from
 * the drawable resource id held in imgId.
 */
package com.belsara.klubrun.adapter

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R
import com.belsara.klubrun.model.ShareOptionModel

class ShareAdapter(var context: Context, data: MutableList<ShareOptionModel>) : BaseQuickAdapter<ShareOptionModel, BaseViewHolder>(R.layout.item_share, data) {

    override fun convert(helper: BaseViewHolder, bean: ShareOptionModel) {

        helper.setText(R.id.text, bean.text)
                .setImageResource(R.id.imgIcon, bean.imgId)
    }


}
