/*
 * Binds ActiveModel rows into the item_active_home layout, showing only the name, the price text
 * and the image; it adds no click handling of its own.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.R
import com.belsara.klubrun.model.ActiveModel
import com.belsara.tool.TextUtils
import com.belsara.klubrun.web.RiceHttpK

class ActiveHomeAdapter<T>(var context: Context, data: MutableList<ActiveModel<T>>) :
    BaseQuickAdapter<ActiveModel<T>, BaseViewHolder>(R.layout.item_active_home, data) {

    override fun convert(helper: BaseViewHolder, bean: ActiveModel<T>) {

        helper.setText(R.id.textName, bean.name)
        helper.setText(R.id.textPrice, bean.price_str)

        val imageView = helper.getView<ImageView>(R.id.imgActive)
        // Same image call as the management list: base_url joined with bean.image, plus the
        // R.dimen.dp_5 size in pixels.
        GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, bean.image), mContext.resources.getDimensionPixelOffset(R.dimen.dp_5), imageView)
    }
}
