/*
 * Shows the current user's own community posts in a two-column grid. The init block requests
 * "community-list" with the user's adcode and is_self set to "1". getData unwraps the response's
 * lists field into DynamicModel items. No item click handler is set here.
 */
package com.belsara.klubrun.activity.data

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.belsara.klubrun.BaseDataActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.DynamicAdapter
import com.belsara.klubrun.model.DynamicModel
import com.belsara.klubrun.model.ListsModel

class DynamicActivity : BaseDataActivity<DynamicModel, DynamicAdapter>() {
    init {
        title = "我的动态"
        url = "community-list"
        // The !! throws if no user is stored, so this screen needs a signed-in user.
        paramMap["adcode"] = MyApplication.instance.user!!.adcode
        paramMap["is_self"] = "1"
    }

    override fun initView() {
        mAdapter = DynamicAdapter(mContext, listDatas)
        super.initView()


        // Adds dp_4 of padding on the left and right only.
        findViewById<RecyclerView>(R.id.recycler).setPadding(mContext.resources.getDimensionPixelSize(R.dimen.dp_4), 0, mContext.resources.getDimensionPixelSize(R.dimen.dp_4), 0)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = GridLayoutManager(mContext, 2)

    }


    override fun getData(result: String): List<DynamicModel> {
        return StringNullAdapter.gson.fromJson<ListsModel<DynamicModel>>(result).lists

    }

}
