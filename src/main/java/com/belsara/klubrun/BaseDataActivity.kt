/*
 * Shows a paged list fetched by POST in a RecyclerView, with pull-to-refresh and load-more. A
 * subclass sets url, title, the enable flags and mAdapter before initView runs; initView wires the
 * listeners and makes the first request. initData parses each response into T through getData,
 * then replaces or extends listDatas. page is the shared state: load-more raises it, refresh
 * resets it to 1, and a failed or empty page rolls it back.
 */
package com.belsara.klubrun

import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import com.belsara.view.RiceToolbar
import com.google.gson.reflect.TypeToken
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.activity_smr_recycler_match.*
import java.lang.reflect.ParameterizedType

abstract class BaseDataActivity<T, K : BaseQuickAdapter<T, BaseViewHolder>> : BaseActivity() {


    protected var page = 1
    protected var enableMorePage = true
    protected var enableRefresh = true
    protected var title: String = ""
    protected var listDatas: MutableList<T> = ArrayList()
    protected var url: String = ""
    protected var paramMap = HashMap<String, String>()

    protected lateinit var mAdapter: K

    override fun getIntentData() {
        try {
            // If the "param" extra is missing or of another type, the cast throws and is caught,
            // so paramMap stays empty.
            paramMap = intent.extras?.getSerializable("param") as HashMap<String, String>
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initView() {
        toolbar.title = title
        refresh.setEnableLoadMore(enableMorePage)
        refresh.setEnableRefresh(enableRefresh)
        refresh.setOnLoadMoreListener {
            // The page number is raised before the request is sent.
            page++
            initData()
        }
        refresh.setOnRefreshListener {
            page = 1
            initData()
        }
        recycler.layoutManager = LinearLayoutManager(mContext)
        // mAdapter is lateinit, so a subclass that has not assigned it by now makes this line
        // throw.
        recycler.adapter = mAdapter
        initData()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_smr_recycler_match
    }

    override fun clear() {
    }


    protected open fun initData() {
        Http.post {
            // Inside this block, url means the request's url, so the activity's own field is named
            // explicitly.
            this.url = RiceHttpK.getUrl(this@BaseDataActivity.url)
            this.params {
                "access_token" - MyApplication.instance.user!!.access_token
                "page" - page.toString()
                for ((key, value) in paramMap) {
                    key - value
                }
            }
            this.onSuccess {
                val result = RiceHttpK.getResultString(mContext, it, this.url)
                if (TextUtils.isNotEmpty(result)) {
                    val list = getData(result)
                    // Page 1 replaces the list, so a refresh drops old rows; later pages are
                    // appended.
                    if (page == 1)
                        listDatas.clear()
                    listDatas.addAll(list)
                    mAdapter.notifyDataSetChanged()
                } else if (page > 1) page--
            }
            this.onFinish {
                finishRefresh()
            }
            this.onFail {
                // A failed page is asked for again by the next load-more.
                if (page > 1) page--
                val message = it.message
                // A message containing "java" is swapped for a fixed generic text.
                ToastUtil.showShort(if ((it.message ?: "").contains("java")) "未知错误" else message)
            }
        }
    }

    protected open fun getData(result: String): List<T> {
        // T is read from the subclass's declaration, so the elements are T and not maps.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        return StringNullAdapter.gson.fromJson(result, TypeToken.getParameterized(MutableList::class.java, type).type)
    }

    protected fun finishRefresh() {
        // Both spinners are stopped because this one callback serves both refresh and load-more.
        refresh.finishRefresh()
        refresh.finishLoadMore()
    }

    protected fun getToolBar(): RiceToolbar = toolbar

    protected fun getRefresh(): SmartRefreshLayout = refresh


}
