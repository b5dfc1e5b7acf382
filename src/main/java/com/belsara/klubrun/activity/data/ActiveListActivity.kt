/*
 * Shows activities in a two-column grid, and tapping one opens ActiveDetailActivity with that
 * item's id. The init block sets the "activity-list" endpoint and the user's adcode. getIntentData
 * then reads the "mode" extra, sends it as the "type" parameter and sets a matching title. getData
 * unwraps the response's lists field into ActiveModel items.
 */
package com.belsara.klubrun.activity.data

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.belsara.klubrun.BaseDataActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.ActiveDetailActivity
import com.belsara.klubrun.adapter.ActiveHomeAdapter
import com.belsara.klubrun.model.ActiveModel
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.model.TicketModel
import com.belsara.tool.ActivityUtils

/**
 * 活动列表
 */
class ActiveListActivity : BaseDataActivity<ActiveModel<TicketModel>, ActiveHomeAdapter<TicketModel>>() {

    companion object {

        // 模式:全国活动
        const val TYPE_全国 = 1
        // 模式:推荐活动
        const val TYPE_推荐 = 2

    }


    /**
     * Holds TYPE_推荐 until getIntentData replaces it with the "mode" extra.
     */
    var type = TYPE_推荐

    init {
        url = "activity-list"
        // The !! throws if the application has no stored user, so this screen needs a signed-in
        // user when it is constructed.
        paramMap["adcode"] = MyApplication.instance.user!!.adcode
    }

    override fun initView() {
        mAdapter = ActiveHomeAdapter<TicketModel>(mContext, listDatas)
        mAdapter.setOnItemClickListener { _, _, i ->
            val bundle = Bundle()
            // The item is looked up at click time, so the id matches whatever listDatas holds
            // then.
            bundle.putString("id", listDatas[i].id)
            ActivityUtils.openActivity(mContext, ActiveDetailActivity::class.java, bundle)
        }
        super.initView()


        findViewById<RecyclerView>(R.id.recycler).setPadding(mContext.resources.getDimensionPixelSize(R.dimen.dp_4), 0, mContext.resources.getDimensionPixelSize(R.dimen.dp_4), 0)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = GridLayoutManager(mContext, 2)

    }

    override fun getIntentData() {
        // A missing extras bundle and a missing "mode" key both fall back to TYPE_推荐; mode 1 gives
        // type 1 and paramMap["type"] = "1".
        type = intent.extras?.getInt("mode", TYPE_推荐) ?: TYPE_推荐
        paramMap["type"] = type.toString()
        // Any other mode value is still sent as the type parameter but leaves the title unset.
        when (type) {
            TYPE_全国 -> {
                title = "全国活动"
            }
            TYPE_推荐 -> {
                title = "推荐活动"
            }
        }
        super.getIntentData()
    }

    override fun getData(result: String): List<ActiveModel<TicketModel>> {
        return StringNullAdapter.gson.fromJson<ListsModel<ActiveModel<TicketModel>>>(result).lists
    }
}
