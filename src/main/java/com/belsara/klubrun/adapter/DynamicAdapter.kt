/*
 * Binds each DynamicModel to an item_dynamic row. Text fields go straight into their views, and
 * the comment count is turned into a string. Two images are loaded through GlideLoadUtils from
 * paths that TextUtils.getImgUrl joins to RiceHttpK.base_url.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.R
import com.belsara.klubrun.model.DynamicModel
import com.belsara.tool.TextUtils
import com.belsara.klubrun.web.RiceHttpK

class DynamicAdapter(context: Context, data: MutableList<DynamicModel>) : BaseQuickAdapter<DynamicModel, BaseViewHolder>(R.layout.item_dynamic, data) {

    var context: Context

    init {
        this.context = context
    }

    override fun convert(helper: BaseViewHolder, bean: DynamicModel) {
        helper.setText(R.id.textTitle, bean.content)
        helper.setText(R.id.textName, bean.user_name)
        helper.setText(R.id.textCommentNum, bean.comment_num.toString())
        val img = helper.getView<ImageView>(R.id.imgLeftAvatar)
        // Only the first entry of image is shown, so image must hold at least one element. The
        // dp_5 dimension is passed in pixels.
        GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, bean.image[0]), mContext.resources.getDimensionPixelOffset(R.dimen.dp_5), img)
        val img_head = helper.getView<ImageView>(R.id.textHeader)
        GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, bean.user_avatar), img_head, R.drawable.pub_placeholder_header)
        // The play marker shows only when video is non-empty. Otherwise it is made invisible but
        // still takes its space.
        helper.setVisible(R.id.imgPlay, TextUtils.isNotEmpty(bean.video))
    }

}
