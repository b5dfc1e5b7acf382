/*
 * Lists upload slots, each with a name and an image. A slot with a non-empty image string loads it
 * through GlideLoadUtils; otherwise it shows the add placeholder. Tapping the image reports the
 * slot's index to onImgClickListener, if one is set.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.R
import com.belsara.klubrun.model.UploadVertModel
import com.belsara.tool.TextUtils

class UploadVertAdapter(context: Context, data: List<UploadVertModel>) : BaseQuickAdapter<UploadVertModel, BaseViewHolder>(R.layout.item_upload_vert, data) {
    var context: Context = context
    var onImgClickListener: OnImgClickListener? = null

    override fun convert(helper: BaseViewHolder, bean: UploadVertModel) {
        helper.setText(R.id.text, bean.name)
        val imgAdd = helper.getView<ImageView>(R.id.imgAdd)
        imgAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The index is looked up at click time with indexOf, which returns the first
                // element equal to bean. Two slots whose models are equal would therefore both
                // report the first one's index.
                onImgClickListener?.onImgClick(data.indexOf(bean))
            }
        })
        if (TextUtils.isNotEmpty(bean.getImage())) {
            GlideLoadUtils.getInstance().glideLoad(mContext, bean.getImage(), imgAdd)
        } else {
            imgAdd.setImageDrawable(mContext.resources.getDrawable(R.drawable.img_add_img))
        }
        // Hides the divider under the last slot; indexOf is used here too, so equal models share
        // one answer.
        helper.setVisible(R.id.line, data.indexOf(bean) != data.lastIndex)
    }

    interface OnImgClickListener {
        fun onImgClick(position: Int)
    }
}
