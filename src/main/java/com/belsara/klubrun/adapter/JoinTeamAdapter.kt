/*
 * Binds each JoinTeamModel to an item_join_team row with its name, a location line and the avatar
 * loaded from the server base URL.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.R
import com.belsara.klubrun.model.JoinTeamModel
import com.belsara.tool.TextUtils
import com.belsara.klubrun.web.RiceHttpK

class JoinTeamAdapter(context: Context, data: MutableList<JoinTeamModel>) : BaseQuickAdapter<JoinTeamModel, BaseViewHolder>(R.layout.item_join_team, data) {

    var context: Context

    init {
        this.context = context
    }

    override fun convert(helper: BaseViewHolder, bean: JoinTeamModel) {
        helper.setText(R.id.textName, bean.name)
        // The line is the address, a space, then the member count with the 人 suffix: address
        // "Park" with 12 members gives "Park 12人".
        helper.setText(R.id.textAddress, bean.address + " " + bean.team_member_count + "人")
        val img = helper.getView<ImageView>(R.id.imgLeftAvatar)
        // pub_placeholder_header is passed as the placeholder image.
        GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, bean.user_avatar),img,R.drawable.pub_placeholder_header)
    }

}
