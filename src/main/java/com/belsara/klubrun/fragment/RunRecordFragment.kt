/*
 * Shows run records as a paged list with totals above it, fetched from the "run-record-list"
 * endpoint. newInstance stores type and uid in the arguments; initView reads them back, binds the
 * adapter to the shared list and starts the first load. Pull-to-refresh resets page to 1 and
 * load-more raises it, both calling initData, which posts the request and on success replaces
 * (page 1) or extends the list. The page field is shared by the listeners and the callbacks, so a
 * failed or non-success response undoes the increment. Codes for a missing profile or login open
 * other screens instead.
 */
package com.belsara.klubrun.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.klubrun.BaseFragment
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.RunRecordDetailActivity
import com.belsara.klubrun.activity.SignupInfoActivity
import com.belsara.klubrun.adapter.RunRecordAdapter
import com.belsara.klubrun.model.RunRecordListModel
import com.belsara.klubrun.model.RunRecordModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.Arith
import com.belsara.tool.TimeUtils
import com.belsara.tool.ToastUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import java.nio.charset.Charset

class RunRecordFragment : BaseFragment() {
    lateinit var mAdapter: RunRecordAdapter
    /**
     * The same instance is handed to the adapter, so it is changed in place here rather than
     * reassigned, and the adapter picks up changes after notifyDataSetChanged.
     */
    var list: MutableList<RunRecordModel> = mutableListOf()
    /**
     * 1-based page sent with every request; page 1 means the list is replaced rather than appended
     * to.
     */
    var page = 1

    var type = 0
    var uid = "" // user_id

    companion object {
        /**
         * initView reads these values back only from the arguments under the keys "type" and
         * "uid".
         */
        fun newInstance(type:Int = 0, uid:String = ""): RunRecordFragment {
            val fragment = RunRecordFragment()
            val args = Bundle()
            args.putInt("type", type)
            args.putString("uid", uid)
            fragment.arguments = args
            return fragment
        }
    }
    override fun getContentViewLayoutID(): Int {
       return R.layout.fragment_run_record
    }

    override fun initView() {
        // Both reads fall back to defaults when arguments are absent, so type becomes 0 and uid an
        // empty string rather than null.
        type = arguments?.getInt("type",0)?:0
        uid = arguments?.getString("uid","")?:""
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(mContext)
        mAdapter = RunRecordAdapter(mContext, list)
        mAdapter.setOnItemClickListener { adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, i: Int ->
            val model = list[i]
            ActivityUtils.openActivity(mContext,
                RunRecordDetailActivity::class.java, Bundle().apply {
                    putSerializable("model", model)
                })
        }
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = mAdapter
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnRefreshListener({
                // Resetting to 1 makes the success path clear the list first, so a refresh shows
                // only the newly loaded records.
                page = 1
                initData()
            })
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnLoadMoreListener({
                // The page number goes up before the request is sent; a failed request lowers it
                // again.
                page += 1
                initData()
            })

        initData()
    }

    fun initData() {
        Http.post {
            url = RiceHttpK.getUrl("run-record-list")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "page" - page.toString()
                "type" - type.toString()
                "user_id" - uid
            }
            onFinish {
                // Both indicators are closed in onFinish, so the spinner stops after success or
                // failure, whichever gesture started it, while the view is still there.
                view?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore()
                view?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh()
            }
            onSuccess { byts ->
                val tempContext: Any = mContext
                // Chooses an activity that can start the profile screen for a result; when neither
                // case matches, the intent is started from mContext instead.
                val act = when(tempContext) {
                    is AppCompatActivity -> tempContext
                    is Fragment -> tempContext.activity as AppCompatActivity
                    else -> null
                }
                // The bytes are decoded with the platform default charset before PublicModel
                // parses the envelope holding code, message and data.
                val json = byts.toString(Charset.defaultCharset())
                val data = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                val model: RunRecordListModel? =
                    when(data.code) {
                        RiceHttpK.SUCCESS -> {
                            // Only this branch yields a model; every other code gives null, which
                            // drives the page rollback below.
                            StringNullAdapter.gson.fromJson<RunRecordListModel>(data.data)
                        }

                        RiceHttpK.NO_DATA -> {
                            ToastUtil.showLong("请先完善资料")
                            val intent = Intent(MyApplication.instance,SignupInfoActivity::class.java)
                            val topActivity = ActivityUtils.getTopActivity(MyApplication.instance)

                            // Skips the launch when the profile screen is already on top, so a
                            // second copy is not stacked.
                            if (!topActivity.contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                                act?.let {
                                    it.startActivityForResult(intent, 4672)
                                }?: let { mContext.startActivity(intent) }
                            }
                            null
                        }

                        RiceHttpK.NO_TOKEN -> {
                            ToastUtil.showShort("请先登录")
                            MyApplication.instance.clear()
                            val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                            // NEW_TASK is needed because the intent starts from the application
                            // context; CLEAR_TASK empties the back stack so the launcher stands
                            // alone after the session is cleared.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            val bundle = Bundle()
                            bundle.putBoolean("toMain", true)
                            intent.putExtras(bundle)
                            val topActivity = ActivityUtils.getTopActivity(MyApplication.instance)
                            if (!topActivity.contains("com.belsara.klubrun.activity.LauncherActivity")) {
                                MyApplication.instance.startActivity(intent)
                            }
                            null
                        }

                        else -> {
                            ToastUtil.showShort(data.message)
                            null
                        }
                    }

                model?.let {
                    val km = Arith.div(it.total_kilo,1000.0) // 千米
                    view?.findViewById<TextView>(R.id.textDistance)?.text = km.toString()  // 总公里
                    view?.findViewById<TextView>(R.id.textCompleteNum)?.text = it.total_count
                    view?.findViewById<TextView>(R.id.textUserTime)?.text = TimeUtils.sToHMs(it.total_time)
                    // Example: after a refresh page is 1, so old rows are dropped; after a
                    // load-more page is 2, so its rows follow page 1's.
                    if (page == 1) {
                        list.clear()
                    }
                    list.addAll(it.lists)
                    mAdapter.notifyDataSetChanged()
                }
                // Example: load-more raises page from 2 to 3; if the reply is NO_TOKEN the model
                // is null and page returns to 2, so the next load-more asks for 3 again.
                if (model == null && page > 1) page -= 1
            }

            onFail {
                // The same rollback applies to request failures; page is never lowered below 1.
                if (page > 1) page -= 1
                var tip = it.message
                // Messages containing "java", such as exception class names, are logged in full
                // and replaced by a fixed fallback text in the toast.
                if ((it.message?:"").contains("java")) {
                    Logger.e(tip ?: "")
                    tip = "未知错误"
                }
                ToastUtil.showShort(tip)
            }
        }
    }

}
