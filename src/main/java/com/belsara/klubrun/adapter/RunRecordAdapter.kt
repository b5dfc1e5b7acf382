/*
 * Binds each RunRecordModel to an item_run_record row: the creation time, the distance divided by
 * 1000.0 through Arith.div, and the seconds formatted by TimeUtils.sToHMs followed by four spaces
 * and the speed.
 */
package com.belsara.klubrun.adapter

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.klubrun.R
import com.belsara.klubrun.model.RunRecordModel
import com.belsara.tool.Arith
import com.belsara.tool.TimeUtils

class RunRecordAdapter(var context: Context, data: MutableList<RunRecordModel>) : BaseQuickAdapter<RunRecordModel, BaseViewHolder>(R.layout.item_run_record, data) {

    override fun convert(helper: BaseViewHolder, bean: RunRecordModel) {


        helper.setText(R.id.textTime, bean.created_at)
                .setText(R.id.textKilo, Arith.div(bean.distance,1000.0).toString())
                .setText(R.id.textSpeed,"${TimeUtils.sToHMs(bean.second)}    ${bean.speed}")

    }


}
