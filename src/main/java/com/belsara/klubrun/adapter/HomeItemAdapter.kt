/*
 * Fills each item_home_item row with a TextImageModel's text and a local drawable whose resource
 * id is imgId, so nothing is loaded over the network.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R
import com.belsara.klubrun.model.TextImageModel

class HomeItemAdapter(context: Context, data: MutableList<TextImageModel>) : BaseQuickAdapter<TextImageModel, BaseViewHolder>(R.layout.item_home_item, data) {

    var context: Context

    init {
        this.context = context
    }

    override fun convert(helper: BaseViewHolder, bean: TextImageModel) {
        helper.setText(R.id.text, bean.text)
        val img = helper.getView<ImageView>(R.id.imgLeftAvatar)
        // imgId must be a valid drawable resource id, because setImageResource reads it from the
        // app's resources.
        img.setImageResource(bean.imgId)
    }

}
