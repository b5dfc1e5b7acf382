/*
 * Builds a fixed settings menu locally instead of loading one: paging and refresh are turned off,
 * and initData adds four OptionModel rows. A tap is routed by the row's title text, so each title
 * in initData must exactly match a branch in the click handler for its action to run.
 */
package com.belsara.klubrun.activity.data

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsara.activity.WebViewActivity
import com.belsara.klubrun.BaseDataActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.RegisterActivity
import com.belsara.klubrun.adapter.OptionAdapter
import com.belsara.klubrun.model.OptionModel
import com.belsara.tool.ActivityUtils
import com.belsara.tool.VersionUtils
import com.tencent.bugly.beta.Beta

class SettingActivity : BaseDataActivity<OptionModel, OptionAdapter>() {

    init {
        title = "设置"
        enableMorePage = false
        enableRefresh = false
    }

    override fun initView() {
        mAdapter = OptionAdapter(mContext, listDatas)
        // A title with no matching branch does nothing when tapped.
        mAdapter.setOnItemClickListener { _, _, i ->
            when (listDatas[i].title) {
                "隐私协议" -> {
                    val bundle = Bundle()
                    bundle.putString("title", "隐私协议")
                    bundle.putBoolean("textX", true)
                    // systemInfo!! throws if system info is missing, and only the privacy page
                    // passes the textX flag.
                    bundle.putString("url", MyApplication.instance.systemInfo!!.hide_rule)
                    ActivityUtils.openActivity(mContext, WebViewActivity::class.java, bundle)
                }
                "关于我们" -> {
                    val bundle = Bundle()
                    bundle.putString("title", "关于我们")
                    bundle.putString("url", MyApplication.instance.systemInfo!!.own_url)
                    ActivityUtils.openActivity(mContext, WebViewActivity::class.java, bundle)
                }
                "修改密码" -> {
                    val bundle = Bundle()
                    // RegisterActivity is reused for the password change.
                    bundle.putInt("mode", RegisterActivity.MODE_UPDATE_PASSWORD)
                    ActivityUtils.openActivity(mContext, RegisterActivity::class.java, bundle)
                }
                "检查更新" -> {
                    // Starts a Bugly upgrade check as a manual, non-silent request.
                    Beta.checkUpgrade(true, false)

                }
            }


        }
        super.initView()

        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(mContext)

    }


    override fun initData() {
        listDatas.add(OptionModel("隐私协议"))
        listDatas.add(OptionModel("修改密码"))
        // Only the update row has a subtitle, which shows the installed version name after a "v"
        // prefix.
        listDatas.add(OptionModel("检查更新", "当前版本:v${VersionUtils.getVersionName(mContext)}"))
        listDatas.add(OptionModel("关于我们"))
        // The rows were added straight to listDatas, so the adapter must be told to redraw, and
        // finishRefresh is called because no network load follows.
        mAdapter.notifyDataSetChanged()
        finishRefresh()

    }
}
