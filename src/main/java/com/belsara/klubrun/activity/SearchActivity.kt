/*
 * Offers a search box above a flow-laid list of past search terms kept by SearchRecordManager.
 * Tapping a past term, tapping the search text or pressing the keyboard search action all go
 * through gotoResult, which records the term and opens SearchResultActivity. The shown list
 * follows the manager's liveSearchRecord, refreshed by an observer tied to this activity's
 * lifecycle.
 */
package com.belsara.klubrun.activity

import android.os.Bundle
import android.view.inputmethod.EditorInfo

import androidx.lifecycle.Observer

import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.SearchAdapter
import com.belsara.klubrun.manager.SearchRecordManager
import com.belsara.layoutmanager.FlowLayoutManager
import com.belsara.tool.ActivityUtils
import kotlinx.android.synthetic.main.activity_search.*

/**
 * 搜索
 */
class SearchActivity : BaseActivity() {
    lateinit var searchAdapter: SearchAdapter
    // The adapter holds this same list object, so the observer refills it in place rather than
    // replacing it.
    var listSearch = mutableListOf<String>()

    override fun getLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun initView() {
        imgBack.setOnClickListener {
            finish()
        }

        recycler.layoutManager = FlowLayoutManager(mContext, true)
        searchAdapter = SearchAdapter(mContext, listSearch)
        searchAdapter.setOnItemClickListener { baseQuickAdapter, view, i ->
            gotoResult(listSearch.get(i))
        }
        textSearch.setOnClickListener {
            var key = editSearch.text.toString()
            gotoResult(key)
        }
        recycler.adapter = searchAdapter
        // Only the manager is cleared here; the list on screen changes through the
        // liveSearchRecord observer below.
        textClear.setOnClickListener {
            SearchRecordManager.instance!!.clear()
        }

        editSearch.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                //搜索
                var key = editSearch.text.toString()
                gotoResult(key)
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false
        }
        SearchRecordManager.instance!!
            .liveSearchRecord
            .observe(this@SearchActivity, Observer<List<String>> { t ->
                listSearch.clear()
                listSearch.addAll(t)
                searchAdapter.notifyDataSetChanged()
            })
    }

    // The term is stored before the result screen opens, and reaches SearchResultActivity under
    // the "key" extra.
    private fun gotoResult(key: String) {
        SearchRecordManager.instance!!.add(key)
        var bundle = Bundle()
        bundle.putString("key", key)
        ActivityUtils.openActivity(mContext, SearchResultActivity::class.java, bundle)
    }

    override fun clear() {

    }

    override fun getIntentData() {
    }
}
