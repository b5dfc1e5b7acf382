/*
 * Shows community posts as a two-column grid that can be paged, and keeps it updated through
 * pull-to-refresh and load-more gestures. initView sets up the toolbar, the grid, item clicks and
 * the refresh listeners, then starts the first fetch. initData posts the current page to the
 * server and merges the result into listDynamic, the same list the adapter was built with. The
 * page counter is shared state: refresh resets it to 1, load-more raises it before the request,
 * and a failed or non-success response above page 1 lowers it again. Server codes for a missing
 * login or an incomplete profile open other screens instead of filling the list.
 */
package com.belsara.klubrun.fragment

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.klubrun.BaseFragment
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.DynamicDetailActivity
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.PublishDynamicActivity
import com.belsara.klubrun.activity.SignupInfoActivity
import com.belsara.klubrun.adapter.DynamicAdapter
import com.belsara.klubrun.model.DynamicModel
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.ToastUtil
import com.belsara.view.RiceToolbar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.nio.charset.Charset

/**
 * 社区页面
 */
class CommunityFragment : BaseFragment() {

    /**
     * Set in initView, so initData must not run earlier: its success path calls
     * notifyDataSetChanged on this adapter.
     */
    lateinit var mAdapter: DynamicAdapter
    /**
     * Handed to the adapter by reference, so it is cleared and appended in place, never
     * reassigned.
     */
    var listDynamic = mutableListOf<DynamicModel>()
    var page = 1
    override fun getContentViewLayoutID(): Int {
        return R.layout.fragment_community
    }

    override fun initView() {
        requireView().findViewById<RiceToolbar>(R.id.toolbar).setOnOkClickListener {
            ActivityUtils.openActivity(mContext, PublishDynamicActivity::class.java)
        }
        val recycler = requireView().findViewById<RecyclerView>(R.id.recycler)
        recycler.setPadding(
            mContext.resources.getDimensionPixelSize(R.dimen.dp_4),
            0,
            mContext.resources.getDimensionPixelSize(R.dimen.dp_4),
            0
        )
        recycler.layoutManager = GridLayoutManager(mContext, 2)
        // The adapter gets listDynamic itself, so later changes to the list only need a notify
        // call.
        mAdapter = DynamicAdapter(mContext, listDynamic)
        mAdapter
            .setOnItemClickListener { _, _, i ->
                val bundle = Bundle()
                // The clicked position is used as an index into listDynamic, the list given to the
                // adapter.
                bundle.putString("id", listDynamic[i].id)
                ActivityUtils.openActivity(mContext, DynamicDetailActivity::class.java, bundle)
            }
        recycler.adapter = mAdapter
        mAdapter.bindToRecyclerView(requireView().findViewById(R.id.recycler))
        mAdapter.setEmptyView(R.layout.no_data)

        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnRefreshListener {
                // Resetting to 1 makes the next successful response clear the list before adding
                // rows, so refreshed data replaces old data.
                page = 1
                initData()
            }
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnLoadMoreListener {
                // The counter is raised before the request. If the request fails it is lowered
                // again, so after a failed page 3 it is back at 2 and the next load-more asks for
                // page 3 again.
                page++
                initData()
            }
        initData()
    }

    fun initData() {
        Http.post {
            url = RiceHttpK.getUrl("community-list")
            params {
                // The double-bang throws if no user is stored, so this screen expects a logged-in
                // session.
                minus("access_token", MyApplication.instance.user!!.access_token)
                minus("adcode", MyApplication.instance.user!!.adcode)
                minus("page", page.toString())
            }
            onSuccess { byts ->
                val context = mContext
                // Activity used to start a screen for a result, if the context provides one
                val activity: AppCompatActivity? = if (context is AppCompatActivity) {
                    context
                } else if ((context as Any) is Fragment) {
                    (context as Fragment).activity as AppCompatActivity
                } else {
                    null
                }
                // The bytes are decoded with the platform default charset.
                val json = String(byts, Charset.defaultCharset())
                val data = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                // Only SUCCESS yields a model; every other branch returns null, so the list is
                // left untouched.
                val model: ListsModel<DynamicModel>? = when (data.code) {
                    RiceHttpK.SUCCESS -> StringNullAdapter.gson.fromJson<ListsModel<DynamicModel>>(data.data)
                    //还没登录
                    RiceHttpK.NO_TOKEN -> {
                        ToastUtil.showShort("请先登录")
                        // The stored session is cleared before the launcher opens, so it starts
                        // without the old user.
                        MyApplication.instance.clear()
                        val intent =
                            Intent(MyApplication.instance, LauncherActivity::class.java).apply {
                                // NEW_TASK is needed to start from the application context, and
                                // CLEAR_TASK removes the current back stack so the user cannot
                                // return here logged out.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                val bundle = Bundle().apply {
                                    putBoolean("toMain", true)
                                }
                                putExtras(bundle)
                            }
                        // The launcher is skipped when it is already the top activity, so repeated
                        // token failures do not stack copies of it.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                .contains("com.belsara.klubrun.activity.LauncherActivity")
                        ) {
                            MyApplication.instance.startActivity(intent)
                        }
                        null
                    }
                    //没有完善资料
                    RiceHttpK.NO_DATA -> {
                        ToastUtil.showLong("请先完善资料")
                        val intent =
                            Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        val topActivity = ActivityUtils.getTopActivity(MyApplication.instance)
                        // The same top-activity check keeps repeated responses from opening the
                        // profile screen more than once.
                        if (!topActivity.
                                contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                // Request code 4672 is used when an activity is available;
                                // otherwise the screen starts without a result.
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                        null
                    }
                    else -> {
                        ToastUtil.showShort(data.message)
                        null
                    }
                }
                // Page 1 replaces the list and later pages append. For example, 10 rows from page
                // 2 on 20 shown rows give 30.
                if (model != null) {
                    if (page == 1) {
                        listDynamic.clear()
                    }
                    listDynamic.addAll(model.lists)
                    mAdapter.notifyDataSetChanged()
                } else if (page > 1) page--
            }
            // Both indicators are stopped whichever one triggered the call, on success and on
            // failure alike, and only while the view is still there.
            onFinish {
                view?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore()
                view?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh()
            }
            onFail { error ->
                if (page > 1) page--
                var msg = error.message
                // Messages containing "java" are taken as raw exception text. They are logged and
                // the toast shows a generic message instead.
                if ((error.message ?: "").contains("java")) {
                    Logger.e(msg ?: "")
                    msg = "未知错误"
                }
                ToastUtil.showShort(msg)
            }
        }
    }

}
