/*
 * Shows the images picked for a post as item_publish_image cells, where an empty string marks the
 * add button.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.R
import com.belsara.tool.TextUtils

class PublishImageAdapter(context: Context, data: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_publish_image, data) {
    var context: Context

    init {
        this.context = context
    }

    /**
     * These callbacks take an item position; convert itself attaches neither of them to a view.
     */
    var onAddClickListener: OnAddClickListener? = null
    var onDeleteClickListener: OnDeleteClickListener? = null


    interface OnAddClickListener {
        fun onHeaderClick(position: Int)
    }

    interface OnDeleteClickListener {
        fun onCloseClick(position: Int)
    }

    override fun convert(helper: BaseViewHolder, bean: String) {
        val img = helper.getView<ImageView>(R.id.imgLeftAvatar)
        // A non-empty string is handed to Glide as it is, without joining it to base_url. An empty
        // string shows the btn_add_img drawable instead.
        if (TextUtils.isNotEmpty(bean)) {
            GlideLoadUtils.getInstance().glideLoad(mContext, bean, 8, img)
        } else {
            img.setImageResource(R.drawable.btn_add_img)

        }
    }
}
