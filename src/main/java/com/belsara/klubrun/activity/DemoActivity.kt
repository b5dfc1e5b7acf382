/*
 * Shows a grid of buttons that open the app's other screens. Some entries pass a "mode" Bundle so
 * one screen class can be opened in several variants. initView fills the activitys list, builds
 * the adapter from it and routes child-view taps back to the same list by position. It then checks
 * storage permissions before attaching the adapter to the RecyclerView.
 */
package com.belsara.klubrun.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.data.BillActivity
import com.belsara.klubrun.activity.data.CommentActivity
import com.belsara.klubrun.activity.data.DynamicActivity
import com.belsara.klubrun.activity.data.SettingActivity
import com.belsara.klubrun.adapter.ActivityAdapter
import com.belsara.klubrun.model.ActivityModel
import com.belsara.layoutmanager.FlowLayoutManager
import com.belsara.tool.ActivityUtils
import kotlinx.android.synthetic.main.activity_smr_recycler_match.*

class DemoActivity : BaseActivity() {
    // Assigned only in initView; reading it before initView runs throws
    // UninitializedPropertyAccessException.
    lateinit var activityAdapter: ActivityAdapter
    // The list order is the display order, and the click listener looks entries up by adapter
    // position, so rows and entries must stay one-to-one.
    var activitys: MutableList<ActivityModel> = mutableListOf()

    override fun clear() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_smr_recycler_match
    }

    override fun getIntentData() {
    }

    override fun initView() {
        toolbar.setTitle("界面预览")
        // The list is built once in code, so pull-to-refresh and load-more are both turned off.
        refresh.setEnableRefresh(false)
        refresh.setEnableLoadMore(false)

        // Lays the buttons out in wrapping rows rather than a single column.
        recycler.layoutManager = FlowLayoutManager(mContext, true)

        activitys.add(ActivityModel("登录", LoginActivity::class.java))
        activitys.add(ActivityModel("注册", RegisterActivity::class.java))
        activitys.add(ActivityModel("搜索", SearchActivity::class.java))

        activitys.add(ActivityModel("报名费用", SignUpCostActivity::class.java))
        activitys.add(ActivityModel("我的动态", DynamicActivity::class.java))
        activitys.add(ActivityModel("加入战队列表", JoinTeamActivity::class.java))
        activitys.add(ActivityModel("发布动态", PublishDynamicActivity::class.java))
        activitys.add(ActivityModel("入口", LauncherActivity::class.java))
        activitys.add(ActivityModel("物料申请", MaterialRequestActivity::class.java))
        activitys.add(ActivityModel("报名审核", ReviewActivity::class.java))
        activitys.add(ActivityModel("报名管理", SignupManagerActivity::class.java))
        activitys.add(ActivityModel("活动管理", ActiveManagerActivity::class.java))

        // With mode 1, ActiveManagerActivity opens as "my joined activities" rather than the plain
        // management entry added just above.
        val bundle = Bundle()
        bundle.putInt("mode", 1)
        activitys.add(ActivityModel("我参加的活动", ActiveManagerActivity::class.java, bundle))

        activitys.add(ActivityModel("填写资料", SignupInfoActivity::class.java))
        activitys.add(ActivityModel("活动详情", ActiveDetailActivity::class.java))
        activitys.add(ActivityModel("评论详情", CommentActivity::class.java))
        activitys.add(ActivityModel("引导页", NavigationActivity::class.java))
        activitys.add(ActivityModel("主页", MainActivity::class.java))

        activitys.add(ActivityModel("设置", SettingActivity::class.java))
        activitys.add(ActivityModel("编辑个人资料", EditDataActivity::class.java))

        // One Bundle object is shared by the next two entries, so changing it later would change
        // what both screens receive.
        val bundle2 = Bundle()
        bundle2.putInt("mode", 1)
        activitys.add(ActivityModel("战队成员", SignupManagerActivity::class.java,bundle2))
        activitys.add(ActivityModel("加入战队审核", ReviewActivity::class.java,bundle2))
        val bundle3 = Bundle()
        // Takes the mode from the constant on SignupInfoActivity rather than a literal, so this
        // entry follows any change to that value.
        bundle3.putInt("mode", SignupInfoActivity.MODE_REQUEST_LEADER)
        activitys.add(ActivityModel("申请成为队长", SignupInfoActivity::class.java ,bundle3))
        activitys.add(ActivityModel("跑步打卡", RunningActivity::class.java))

        val bundle4 = Bundle()
        bundle4.putInt("mode", CommentActivity.MODE_REPLY_ME)
        activitys.add(ActivityModel("我收到的评论", CommentActivity::class.java, bundle4))
        activitys.add(ActivityModel("动态详情", DynamicDetailActivity::class.java))
        activitys.add(ActivityModel("跑步记录", RunRecordActivity::class.java))
        activitys.add(ActivityModel("发布活动", PushActiveActivity::class.java))
        activitys.add(ActivityModel("城市选择", CityListActivity::class.java))
        activitys.add(ActivityModel("我的账单", BillActivity::class.java))
        activitys.add(ActivityModel("排行榜", RankActivity::class.java))

        activityAdapter = ActivityAdapter(mContext, activitys)

        // The BaseQuickAdapter child-click callback fires for child views the adapter registers
        // for clicks, not for a tap anywhere on the row.
        activityAdapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>?,
                view: View?,
                position: Int
            ) {
                // For example, position 12 gives the second ActiveManagerActivity entry, whose
                // bundle carries mode 1.
                val activityModel = activitys.get(position)
                // A null bundle picks the overload without extras; the !! on the next line is only
                // reached after this check.
                if (activityModel.bundle == null)
                    ActivityUtils.openActivity(mContext, activityModel.toClass)
                else
                    ActivityUtils.openActivity(mContext, activityModel.toClass, activityModel.bundle!!)
            }
        })

        // false asks only on first use and stays silent if the user has refused before.
        initPermission(false)
        // The adapter is attached last, after the list, listener and permission check are in
        // place.
        recycler.adapter = activityAdapter
    }

    // Requests both storage permissions together whenever either one is missing, and does nothing
    // when both are already granted.
    fun initPermission(forceRequest: Boolean) {
        val PERMISSIONS_STORAGE =
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        if (ContextCompat.checkSelfPermission(
                mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                mContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            // A forced request skips the rationale check and shows the system dialog even after an
            // earlier refusal.
            if (forceRequest) {
                // 权限没有通过强制申请
                Log.d("---申请权限---", "强制申请")
                // The outcome returns to this activity's permission result callback under request
                // code 0x1234.
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 0x1234)
            } else {
                // 权限没有通过条件申请
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                ) {
                    //用户曾拒绝过权限请求
                    Log.d("---申请权限---", "用户曾拒绝过权限")
                } else {
                    // 还未申请过，开始首次申请
                    Log.d("---申请权限---", "首次申请")
                    // Reached when neither permission needs a rationale, which the code treats as
                    // a first request, so the dialog is shown.
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 0x1234)
                }
            }
        }
    }

}
