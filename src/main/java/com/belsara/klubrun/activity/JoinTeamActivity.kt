/*
 * Lists team leaders for the user's city page by page and lets the user apply to join one.
 * initView wires the list, pull-to-refresh and load-more to initData, which posts captain-list
 * with the current page and adcode and replaces or extends listJoinTeam. Tapping a row asks for
 * confirmation, stores joinId and joinName, then join() posts join-captain; a positive price leads
 * to checkout. Both requests handle server codes the same way: a missing token restarts at the
 * launcher, and an incomplete profile opens SignupInfoActivity for a result, after which
 * onActivityResult retries join().
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.JoinTeamAdapter
import com.belsara.klubrun.model.JoinTeamModel
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.model.OrderNumberModel
import com.belsara.klubrun.model.UserModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.ToastUtil
import kotlinx.android.synthetic.main.acitivty_join_team.*
import java.nio.charset.Charset

class JoinTeamActivity : BaseActivity() {

    override fun initView() {

        joinOKCancelDialog = OkCancelDialog(mContext)

        recycler.layoutManager = LinearLayoutManager(mContext)
        // The adapter gets listJoinTeam here; initData changes that list and then calls
        // notifyDataSetChanged so the rows update.
        joinTeamAdapter = JoinTeamAdapter(mContext, listJoinTeam)
        recycler.adapter = joinTeamAdapter
        joinTeamAdapter.bindToRecyclerView(recycler)
        // The empty view must be set before the code below looks up textRequestLeader inside
        // joinTeamAdapter.emptyView.
        joinTeamAdapter.setEmptyView(R.layout.no_team_leader)

        joinTeamAdapter.setOnItemClickListener { adapter, view, position ->

            joinOKCancelDialog.setInfo("确认要加入战队\"" + listJoinTeam[position].name + "\"吗？")
            // A new listener replaces the old one on each tap, so the position captured here is
            // the row that was tapped last.
            joinOKCancelDialog.setOnOkClickListener(object : OkCancelDialog.OnOkClickListener {
                override fun onOkClick() {
                    //报名
                    joinId = listJoinTeam[position].id
                    joinName = listJoinTeam[position].name
                    join()
                }
            })
            joinOKCancelDialog.show()
        }

        textSwitch.setOnClickListener {
            ActivityUtils.openActivity(mContext, CityListActivity::class.java)
        }

        refresh.setOnRefreshListener {
            // Page 1 makes initData clear the list before it adds the results.
            page = 1
            initData()
        }

        refresh.setOnLoadMoreListener {
            // If the load fails, onFail steps page back. For example, a failed load of page 3
            // leaves page at 2, so the next load-more asks for page 3 again.
            page++
            initData()
        }

        // The button sits in the adapter's empty view, so it only shows when no teams are listed.
        // It opens the sign-up screen for applying as a leader.
        joinTeamAdapter.emptyView.findViewById<TextView>(R.id.textRequestLeader).setOnClickListener {

            val bundle = Bundle()
            bundle.putInt("mode", SignupInfoActivity.MODE_REQUEST_LEADER)
            ActivityUtils.openActivity(mContext, SignupInfoActivity::class.java, bundle)
        }

        // The label follows liveUser, so it updates when the user changes city in
        // CityListActivity.
        MyApplication.instance.liveUser.observe(this, Observer { user: UserModel? ->

            textCity.text = "当前城市：" + user?.cityConfig?.name
        })
    }

    /**
     * Needs a logged-in user, because user!! throws when user is null. Also needs joinId, which is
     * set by the row click.
     */
    fun join() {

        Http.post {
            this.url = RiceHttpK.getUrl("join-captain")
            this.params {
                "access_token" - MyApplication.instance.user!!.access_token
                "captain_id" - joinId
            }
            onSuccess { byts ->

                val context = mContext
                // Finds an AppCompatActivity from mContext so the NO_DATA branch can start
                // SignupInfoActivity for a result. If none is found, it falls back to a plain
                // startActivity, and no result comes back.
                var activity: AppCompatActivity? = null
                if (context is AppCompatActivity) {
                    activity = context
                } else if ((context as Any) is Fragment) {
                    activity = ((context as Any) as Fragment).activity as AppCompatActivity
                }
                val result = String(byts, Charset.defaultCharset())
                val data = PublicModel.forjson(result)
                Logger.d(this.url)
                Logger.json(result)
                when (data.code) {
                    RiceHttpK.SUCCESS -> {
                        val model = StringNullAdapter.gson.fromJson<OrderNumberModel>(data.data)
                        model?.let {
                            // A price above zero means an order must be paid, so the order number,
                            // price and team name go to CheckoutActivity. With a zero or lower
                            // price, the request is only confirmed with a toast.
                            if (it.price > 0) {
                                val bundle = Bundle()
                                bundle.putString("type", "join_team")
                                bundle.putString("orderNumber", it.order_number)//订单号
                                bundle.putString("price", it.price.toString())
                                bundle.putString("name", joinName)
                                ActivityUtils.openActivity(mContext, CheckoutActivity::class.java, bundle)
                            } else {
                                ToastUtil.showShort("报名成功，等待审核")
                            }
                        }
                    }
                    RiceHttpK.NO_TOKEN -> {
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        // NEW_TASK is needed because the application context starts this activity.
                        // CLEAR_TASK removes the existing back stack after clear() has logged the
                        // user out.
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            putExtras(Bundle().apply {
                                putBoolean("toMain", true)
                            })
                        }
                        // Skips the launch when LauncherActivity is already on top, so repeated
                        // failures don't stack copies of it.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    RiceHttpK.NO_DATA -> {//未完善资料
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                // The request code 4672 is matched in onActivityResult, which then
                                // retries the join.
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                    else -> {
                        ToastUtil.showShort(data.message)
                    }
                }
            }

            onFail {
                var msg = it.message
                // Messages that contain "java" are logged and replaced with a generic text, so the
                // user never sees exception text.
                if ((it.message ?: "").contains("java")) {
                    Logger.e(msg ?: "")
                    msg = "未知错误"
                }
                ToastUtil.showShort(msg)
            }
        }
    }

    /**
     * Reloads from page 1 each time the screen comes back. This refreshes the list after returning
     * from city selection, checkout or sign-up.
     */
    override fun onResume() {
        super.onResume()
        page = 1
        initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Retries only for the request code used by the NO_DATA branch, only on RESULT_OK, and
        // only when a team was already chosen.
        if (requestCode == 4672 && resultCode == RESULT_OK && joinId.isNotEmpty()) {
            join()
        }
    }

    private fun initData() {
        Http.post {
            this.url = RiceHttpK.getUrl("captain-list")
            this.params {
                "access_token" - MyApplication.instance.user!!.access_token
                "page" - page.toString()
                "adcode" - MyApplication.instance.user!!.adcode
            }
            // Runs after either outcome and stops both the refresh and load-more indicators,
            // whichever one started the request.
            this.onFinish {
                refresh.finishRefresh()
                refresh.finishLoadMore()
            }
            onSuccess { byts ->
                val context = mContext
                var activity: AppCompatActivity? = null
                if (context is AppCompatActivity) {
                    activity = context
                } else if ((context as Any) is Fragment) {
                    activity = ((context as Any) as Fragment).activity as AppCompatActivity
                }
                val result = String(byts, Charset.defaultCharset())
                val data = PublicModel.forjson(result)
                Logger.d(this.url)
                Logger.json(result)

                when (data.code) {
                    RiceHttpK.SUCCESS -> {
                        StringNullAdapter.gson.fromJson<ListsModel<JoinTeamModel>>(data.data)?.let {
                            // A page-1 response replaces the list, while later pages are added to
                            // the end. An empty lists array on a later page adds nothing.
                            if (page == 1)
                                listJoinTeam.clear()
                            listJoinTeam.addAll(it.lists)
                            joinTeamAdapter.notifyDataSetChanged()
                        }

                    }
                    RiceHttpK.NO_TOKEN -> {
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            putExtras(Bundle().apply {
                                putBoolean("toMain", true)
                            })
                        }
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    RiceHttpK.NO_DATA -> {//未完善资料
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                    else -> {
                        ToastUtil.showShort(data.message)
                    }
                }
            }
            onFail {
                // Undoes the page++ from load-more. Page never drops below 1.
                if (page > 1) page--
                var msg = it.message
                if ((it.message ?: "").contains("java")) {
                    Logger.e(msg ?: "")
                    msg = "未知错误"
                }
                ToastUtil.showShort(msg)
            }
        }
    }

    /**
     * This screen reads no intent extras.
     */
    override fun getIntentData() {

    }

    override fun getLayoutId(): Int = R.layout.acitivty_join_team

    override fun clear() {

    }

    /**
     * Created once in initView and reused for every row tap.
     */
    lateinit var joinOKCancelDialog: OkCancelDialog
    lateinit var joinTeamAdapter: JoinTeamAdapter
    var listJoinTeam = mutableListOf<JoinTeamModel>()
    /**
     * 1-based page sent as "page" to captain-list. Refresh and onResume reset it, load-more raises
     * it, and a failed request lowers it.
     */
    var page = 1
    /**
     * An empty string means no team was chosen, which blocks the retry in onActivityResult.
     */
    var joinId = ""
    var joinName = ""
}
