package com.belsara.klubrun

import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ToastUtil
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_smr_recycler_match.*
import java.lang.reflect.ParameterizedType

/**
 * The fragment twin of BaseDataActivity: a toolbar over a refreshable list that posts url with
 * page and paramMap, one page at a time. Subclasses set url, paramMap and mAdapter, then call
 * super.initView() last.
 */
abstract class BaseDataFragment<T, K : BaseQuickAdapter<T, BaseViewHolder>> : BaseFragment() {

    protected var page = 1
    private var title: String = ""
    protected var listDatas: MutableList<T> = ArrayList()
    protected var url: String = ""
    protected var paramMap = HashMap<String, String>()

    protected lateinit var mAdapter: K

    /** Shown in the toolbar once initView runs. */
    fun setTitle(title: String) {
        this.title = title
    }

    override fun getContentViewLayoutID(): Int {
        return R.layout.activity_smr_recycler_match
    }

    override fun initView() {
        toolbar.title = title
        refresh.setOnLoadMoreListener {
            page++
            initData()
        }
        refresh.setOnRefreshListener {
            page = 1
            initData()
        }
        recycler.layoutManager = LinearLayoutManager(mContext)
        recycler.adapter = mAdapter
        initData()
    }

    open fun initData() {
        Http.post {
            this.url = RiceHttpK.getUrl(this@BaseDataFragment.url)
            this.params {
                "page" - page.toString()
                for ((key, value) in paramMap) {
                    key - value
                }
            }
            this.onSuccess {
                val result = RiceHttpK.getResultString(mContext, it, this.url)
                if (result.isNotEmpty()) {
                    val list = getData(result)
                    // Page 1 replaces the list and later pages append to it.
                    if (page == 1)
                        listDatas.clear()
                    listDatas.addAll(list)
                    mAdapter.notifyDataSetChanged()
                } else if (page > 1) page--
            }
            this.onFinish {
                // The view may be gone when a late answer arrives.
                if (view != null) {
                    refresh.finishRefresh()
                    refresh.finishLoadMore()
                }
            }
            this.onFail {
                // A failed page is asked for again by the next load-more.
                if (page > 1) page--
                val message = it.message
                ToastUtil.showShort(if ((message ?: "").contains("java")) "未知错误" else message)
            }
        }
    }

    protected open fun getData(result: String): List<T> {
        // T is read from the subclass's declaration, so the elements are T and not maps.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        return StringNullAdapter.gson.fromJson(result, TypeToken.getParameterized(MutableList::class.java, type).type)
    }
}
