/*
 * Lists the user's bill records one per row from the "price-change-record-list" endpoint. No
 * parameters are added here. getData parses the JSON with StringNullAdapter.gson and returns only
 * the lists field of the ListsModel wrapper.
 */
package com.belsara.klubrun.activity.data

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.belsara.klubrun.BaseDataActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.BillAdapter
import com.belsara.klubrun.model.BillModel
import com.belsara.klubrun.model.ListsModel

class BillActivity : BaseDataActivity<BillModel, BillAdapter>() {

    init {
        title = "我的账单"
        url = "price-change-record-list"
    }

    override fun initView() {
        mAdapter = BillAdapter(mContext, listDatas)
        super.initView()


        // A single-column linear list, unlike the grid screens that use GridLayoutManager.
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(mContext)

    }


    override fun getData(result: String): List<BillModel> {
        return StringNullAdapter.gson.fromJson<ListsModel<BillModel>>(result).lists

    }
}
