/*
 * Shows paged activity search results in a two-column grid, posting the current keyword, page
 * number, the user's access token and adcode to the "activity-list" endpoint. The keyword comes
 * from the launching intent and is then kept in sync with the search box. The search action, the
 * search button and pull-to-refresh reset page to 1, while load-more advances it, and every path
 * funnels into initData. The response fills listActive, which the adapter reads directly. A failed
 * or empty page rolls page back, so page always names the last page actually loaded.
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.ActiveHomeAdapter
import com.belsara.klubrun.manager.SearchRecordManager
import com.belsara.klubrun.model.ActiveModel
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.model.TicketModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.ToastUtil

import kotlinx.android.synthetic.main.activity_search_result.*

import java.nio.charset.Charset

class SearchResultActivity : BaseActivity() {
    var key = ""
    var page = 1
    var listActive: MutableList<ActiveModel<TicketModel>> = ArrayList()
    lateinit var activeHomeAdapter: ActiveHomeAdapter<TicketModel>

    override fun getIntentData() {
        // Falls back to an empty keyword when there are no extras or no "key" entry.
        key = intent.extras?.getString("key", "") ?: ""
    }

    override fun clear() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_search_result
    }

    override fun initView() {
        imgBack.setOnClickListener {
            finish()
        }
        editSearch.setText(key)
        editSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only updates key; typing fires no request, but the next search, refresh or
                // load-more uses the current text.
                key = editSearch.text.toString()

            }

        })
        editSearch.setOnEditorActionListener { textView, actionId, keyEvent ->
            when(actionId) {
                EditorInfo.IME_ACTION_SEARCH->{
                    page = 1
                    initData()
                }
            }
            // Returning false leaves the event unconsumed, so the editor's default action handling
            // still runs.
            return@setOnEditorActionListener false
        }
        textSearch.setOnClickListener {
            page = 1
            initData()
        }

        recycler.layoutManager = GridLayoutManager(mContext, 2)

        // The adapter holds the same listActive instance, so changes to listActive become visible
        // after notifyDataSetChanged.
        activeHomeAdapter = ActiveHomeAdapter<TicketModel>(mContext, listActive)
        activeHomeAdapter.setOnItemClickListener { adapter, view, position ->
            val bundle = Bundle()
            // Indexes listActive directly, relying on the adapter positions matching this shared
            // list.
            bundle.putString("id", listActive[position].id)
            ActivityUtils.openActivity(mContext, ActiveDetailActivity::class.java, bundle)
        }
        recycler.adapter = activeHomeAdapter

        refresh.setOnLoadMoreListener {
            // The page is advanced before the request, and onSuccess or onFail steps it back if
            // that page yields nothing.
            page += 1
            initData()
        }

        refresh.setOnRefreshListener {
            page = 1
            initData()
        }
        initData()
    }

    private fun initData() {
        // The keyword is recorded on every request, including refreshes and load-more, and even
        // when it is empty.
        SearchRecordManager.instance!!.add(key)
        Http.post {
            url = RiceHttpK.getUrl("activity-list")

            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "page" - page.toString()
                "adcode" - MyApplication.instance.user!!.adcode
                "word" - key
            }

            // Both indicators are stopped whichever gesture started the request, and this happens
            // on success and failure alike.
            onFinish {
                refresh.finishRefresh()
                refresh.finishLoadMore()
            }

            onSuccess { byts ->
                val context = mContext
                val requestUrl = url
                // Resolve the hosting activity so a result can be requested from it
                var activity: AppCompatActivity? = null
                // The context may be the activity itself or a Fragment, and either way an
                // AppCompatActivity is needed for startActivityForResult.
                if (context is AppCompatActivity) {
                    activity = context
                } else if ((context as Any?) is Fragment) {
                    activity = (context as Fragment).activity as AppCompatActivity
                }
                // The bytes are decoded with the platform default charset before the envelope's
                // code, message and data are parsed.
                val s = String(byts, Charset.defaultCharset())
                val result = PublicModel.forjson(s)
                Logger.d(requestUrl)
                Logger.json(s)
                var data: ListsModel<ActiveModel<TicketModel>>? = null
                when (result.code) {
                    RiceHttpK.SUCCESS -> {
                        // Only this branch sets data, so every other code leaves it null and
                        // triggers the page rollback below.
                        data = StringNullAdapter.gson.fromJson<ListsModel<ActiveModel<TicketModel>>>(result.data)
                    }
                    RiceHttpK.NO_TOKEN -> {
                        // Session expired: log out and go back to the launcher
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        // Clearing the task leaves the launcher as the only activity, with
                        // "toMain" passed along in the extras.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        // Skips the restart when the launcher is already on top, so repeated token
                        // failures don't stack launchers.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                .contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    RiceHttpK.NO_DATA -> {
                        // Profile incomplete: ask the user to fill it in
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                .contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                // Without a resolvable activity, the plain context starts the
                                // screen and no result is requested.
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                    else -> {
                        ToastUtil.showShort(result.message)
                    }
                }
                if (null != data) {
                    // Page 1 replaces the list, and later pages append. For example, a page 2
                    // response of 10 items after 10 from page 1 gives 20 rows.
                    if (page == 1) listActive.clear()

                    listActive.addAll(data.lists)
                    activeHomeAdapter.notifyDataSetChanged()
                } else if (page > 1) page -= 1
            }

            onFail { exception ->
                // A failed page is asked for again by the next load-more.
                if (page > 1) page -= 1
                var error = exception.message
                val s = exception.message ?: ""
                // Messages mentioning "java" are treated as internal exceptions: they are logged
                // and replaced by a generic toast instead of being shown raw.
                if (s.contains("java")) {
                    Logger.e(error ?: "")
                    error = "未知错误"
                }
                ToastUtil.showShort(error)
            }

        }


    }
}
