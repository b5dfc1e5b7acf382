/*
 * Draws a ranking list in item_rank rows, where the rank is the row's adapter position plus one.
 * The name shown depends on mode, which is read at bind time, so changing mode only affects rows
 * bound afterwards. The top three ranks get a medal background in place of readable number text.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.R
import com.belsara.klubrun.fragment.RankFragment
import com.belsara.klubrun.model.RankModel
import com.belsara.tool.TextUtils
import com.belsara.klubrun.web.RiceHttpK

class RankAdapter(context: Context, data: MutableList<RankModel>, mode: Int = RankFragment.MODE_TEAM) : BaseQuickAdapter<RankModel, BaseViewHolder>(R.layout.item_rank, data) {
    var context: Context
    var mode: Int //0为团队，1为个人

    init {
        this.context = context
        this.mode = mode
    }

    override fun convert(helper: BaseViewHolder, bean: RankModel) {
        helper.setText(R.id.textRank, (helper.adapterPosition + 1).toString())
        when (mode) {
            // Team mode shows the captain and person mode shows the user. Any other mode leaves
            // textName as it was.
            RankFragment.MODE_TEAM -> helper.setText(R.id.textName, bean.captain_name)
            RankFragment.MODE_PERSON -> helper.setText(R.id.textName, bean.user_name)
        }
        helper.setText(R.id.textAddress, bean.city_config_name)
        // total_kilo 12.5 and activity_num 3 give "12.5km/3次活动".
        helper.setText(R.id.textTimes, "${bean.total_kilo}km/${bean.activity_num}次活动")
        val img = helper.getView<ImageView>(R.id.imgLeftAvatar)
        GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, bean.user_avatar), img, R.drawable.pub_placeholder_header)
        val textRank = helper.getView<TextView>(R.id.textRank)
        // Both branches set the background and the text size because rows are recycled. A view
        // bound at rank 2 and reused at rank 7 must lose its medal and get 25sp back. Position 0
        // gives rank 1, which gets icon_1 with the number shrunk to 1sp.
        if (helper.adapterPosition + 1 > 3) {
            textRank.background = null
            textRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
        } else {
            textRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 1f)
            when (helper.adapterPosition + 1) {
                1 ->
                    textRank.background = mContext.resources.getDrawable(R.drawable.icon_1)
                2 ->
                    textRank.background = mContext.resources.getDrawable(R.drawable.icon_2)
                3 ->
                    textRank.background = mContext.resources.getDrawable(R.drawable.icon_3)
            }
        }


    }

}
