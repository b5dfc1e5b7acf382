/*
 * Shows a ranking list fetched from a URL and lets the user open details for a tapped row.
 * newInstance packs the URL, status, mode and team id into the fragment arguments, and initView
 * reads them back with the same keys before building the request parameters and the adapter. The
 * base class calls getData to turn each response string into rows. A tap opens either a team
 * ranking or a person's run records, depending on mode.
 */
package com.belsara.klubrun.fragment

import android.os.Bundle
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.belsara.klubrun.BaseDataFragment
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.activity.RunRecordActivity
import com.belsara.klubrun.activity.TeamRankActivity
import com.belsara.klubrun.adapter.RankAdapter
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.model.RankModel
import com.belsara.tool.ActivityUtils

class RankItemFragment : BaseDataFragment<RankModel, RankAdapter>() {

    var status = 0
    var mode = 0
    var teamId = ""

    companion object {
        /**
         * The keys written here must match the ones initView reads. Its defaults (0, 0, "") are
         * the same as initView's fallbacks.
         */
        fun newInstance(url: String, status: Int = 0, mode: Int = 0, teamId: String = ""): RankItemFragment {
            val f = RankItemFragment()
            val args = Bundle()
            args.putString("url", url)
            args.putString("teamId", teamId)
            args.putInt("status", status)
            args.putInt("mode", mode)
            f.arguments = args
            return f
        }
    }

    override fun initView() {
        // If the fragment has no arguments, every field keeps its default through the elvis
        // fallbacks.
        teamId = arguments?.getString("teamId", "") ?: ""
        url = arguments?.getString("url", "") ?: ""
        status = arguments?.getInt("status", 0) ?: 0
        mode = arguments?.getInt("mode", 0) ?: 0
        setTitle("排行榜")
        // Throws if no user is set, so this screen assumes a logged-in user.
        paramMap["access_token"] = MyApplication.instance.user!!.access_token
        paramMap["adcode"] = MyApplication.instance.user!!.adcode
        // status goes to the server as the "type" parameter. The click handler passes the same
        // value on to the next screen.
        paramMap["type"] = "$status"
        paramMap["captain_id"] = teamId
        mAdapter = RankAdapter(mContext, listDatas, mode)
        mAdapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val data = listDatas[position]
                // A mode that matches neither constant makes the tap do nothing.
                when (mode) {
                    RankFragment.MODE_TEAM -> {
                        //战队列表
                        val bundle = Bundle()
                        bundle.putInt("status", status)
                        bundle.putString("title", data.captain_name + "的排行榜")
                        bundle.putString("teamId", data.captain_id)
                        ActivityUtils.openActivity(mContext, TeamRankActivity::class.java, bundle)
                    }
                    RankFragment.MODE_PERSON -> {
                        //个人列表
                        val bundle = Bundle()
                        bundle.putInt("type", status)
                        bundle.putString("title", data.user_name + "的跑步记录")
                        bundle.putString("uid", data.user_id)
                        ActivityUtils.openActivity(mContext, RunRecordActivity::class.java, bundle)
                    }
                }
            }
        }
        // Called only after url, paramMap and mAdapter are set above.
        super.initView()
    }

    override fun getData(result: String): List<RankModel> {
        val listsModel = StringNullAdapter.gson.fromJson<ListsModel<RankModel>>(result)
        // If parsing yields null, or the lists field is null, the list is empty rather than null.
        return listsModel?.lists ?: mutableListOf()
    }
}
