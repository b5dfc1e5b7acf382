// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.listener): the pull-down refresh listener.
package com.scwang.smartrefresh.layout.listener

import com.scwang.smartrefresh.layout.SmartRefreshLayout

fun interface OnRefreshListener {
    fun onRefresh(refreshLayout: SmartRefreshLayout)
}
