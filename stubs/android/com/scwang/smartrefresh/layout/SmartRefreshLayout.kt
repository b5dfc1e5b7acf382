// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout): a container that runs refresh and load-more listeners.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var enableRefresh = true
    private var enableLoadMore = true
    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    var isRefreshing = false
        private set
    var isLoading = false
        private set

    fun setEnableRefresh(enabled: Boolean): SmartRefreshLayout = apply { enableRefresh = enabled }
    fun setEnableLoadMore(enabled: Boolean): SmartRefreshLayout = apply { enableLoadMore = enabled }
    fun setOnRefreshListener(listener: OnRefreshListener): SmartRefreshLayout = apply { refreshListener = listener }
    fun setOnLoadMoreListener(listener: OnLoadMoreListener): SmartRefreshLayout = apply { loadMoreListener = listener }

    /** Starts a refresh as a pull-down would; returns false when refresh is off or one is running. */
    fun autoRefresh(): Boolean {
        if (!enableRefresh || isRefreshing || isLoading) return false
        isRefreshing = true
        refreshListener?.onRefresh(this)
        return true
    }

    /** Starts a load-more as a pull-up would; returns false when load-more is off or one is running. */
    fun autoLoadMore(): Boolean {
        if (!enableLoadMore || isRefreshing || isLoading) return false
        isLoading = true
        loadMoreListener?.onLoadMore(this)
        return true
    }

    fun finishRefresh(): SmartRefreshLayout = apply { isRefreshing = false }
    fun finishLoadMore(): SmartRefreshLayout = apply { isLoading = false }
}
