/*
 * Builds the signed-in user's profile screen: it opens activities from its tiles, shows an options
 * list, and sends two POST requests, one to submit a shop link and one to log out. The `options`
 * list is shared by the adapter, `initMode` and the item click handler. `initMode` fills that list
 * based on the user type, and the click handler reads it back by position and dispatches on the
 * title text. An observer on `MyApplication.instance.liveUser` refreshes the header, the counters,
 * the membership-expiry banner and the red dots whenever the user changes. `initView` must create
 * the adapter before it calls `initMode`.
 */
package com.belsara.klubrun.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.dialog.InputDialog
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.BaseFragment
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.ActiveManagerActivity
import com.belsara.klubrun.activity.CheckoutActivity
import com.belsara.klubrun.activity.EditDataActivity
import com.belsara.klubrun.activity.JoinActiveManagerActivity
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.MaterialRequestActivity
import com.belsara.klubrun.activity.RunRecordActivity
import com.belsara.klubrun.activity.SignupManagerActivity
import com.belsara.klubrun.activity.data.BillActivity
import com.belsara.klubrun.activity.data.CommentActivity
import com.belsara.klubrun.activity.data.DynamicActivity
import com.belsara.klubrun.activity.data.SettingActivity
import com.belsara.klubrun.adapter.OptionAdapter
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.model.OptionModel
import com.belsara.klubrun.model.UserModel
import com.belsara.klubrun.utils.RequestUtils
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil

import kotlinx.android.synthetic.main.fragment_mine.*

class MineFragment : BaseFragment() {

    // Dialog that collects a shop link; its OK callback passes the entered text straight to
    // `editShopUrl`.
    lateinit var inputShopUrl: InputDialog
    lateinit var logoutDialog: OkCancelDialog
    // The OK listener for this dialog is not set here; each tap on the "联系客服" option attaches a
    // new one, replacing the previous listener.
    lateinit var callDialog : OkCancelDialog
    lateinit var optionAdapter: OptionAdapter
    // This same list instance is handed to `OptionAdapter` and changed in place, so
    // `notifyDataSetChanged` is enough for the adapter to see new items; the click handler indexes
    // into it, so it must always match what is displayed.
    var options: MutableList<OptionModel> = mutableListOf()

    companion object {
        // Plain factory; the fragment takes no arguments.
        fun newInstance(): MineFragment = MineFragment()
    }

    override fun getContentViewLayoutID(): Int {
        return R.layout.fragment_mine
    }

    // Step order matters: the dialogs exist before any listener can show them, and `optionAdapter`
    // is assigned before `initMode()` near the end, because `initMode` calls
    // `notifyDataSetChanged` on that lateinit property and would throw if it were still unset.
    override fun initView() {
        inputShopUrl = InputDialog(mContext,"请输入您的店铺链接")
        inputShopUrl.setOnOkClickListener(object  : InputDialog.OnOkClickListener{
            override fun onOkClick(str: String) {
                editShopUrl(str)
            }
        })
        logoutDialog = OkCancelDialog(mContext)
        callDialog = OkCancelDialog(mContext)
        callDialog.setTitle("提示")
        callDialog.setInfo("立即拨打客服电话吗？")
        logoutDialog.setTitle("提示")
        logoutDialog.setInfo("确认要退出登录吗？")
        logoutDialog.setOnOkClickListener(object  : OkCancelDialog.OnOkClickListener{
            override fun onOkClick() {
                logout()
            }

        })
        toolbar.setOnOkClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                ActivityUtils.openActivity(mContext, SettingActivity::class.java)
            }

        })

        recyclerOption.setLayoutManager(LinearLayoutManager(mContext))
        recyclerOption.setHasFixedSize(true)
        recyclerOption.setNestedScrollingEnabled(false)

        optionAdapter = OptionAdapter(mContext, options)
        optionAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {

            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // Dispatch goes by the item's title, not by its index, so the same handler works
                // for both the six-item and the three-item lists built in `initMode`. Each title
                // here must match the text added there exactly, and a title with no branch does
                // nothing.
                when (options[position].title) {
                    "物料申请" -> {
                        ActivityUtils.openActivity(mContext, MaterialRequestActivity::class.java)
                    }

                    "店铺管理" -> {
                        inputShopUrl.show()
                    }

                    "我的动态" -> {
                        ActivityUtils.openActivity(mContext, DynamicActivity::class.java)
                    }
                    "我的账单" -> {
                        ActivityUtils.openActivity(mContext, BillActivity::class.java)
                    }

                    "活动管理" -> {
                        ActivityUtils.openActivity(mContext,ActiveManagerActivity::class.java)
                    }

                    "联系客服" -> {
                        // The phone number is read when the user confirms, not when the list was
                        // built, so it uses the current `systemInfo`.
                        callDialog.setOnOkClickListener(object : OkCancelDialog.OnOkClickListener{
                            override fun onOkClick() {
                                // If `systemInfo` or its phone is null, the URI becomes just
                                // "tel:" and the dialer opens with no number; `ACTION_DIAL` only
                                // opens the dialer and does not place the call.
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (MyApplication.instance.systemInfo?.service_phone ?: "")))
                                startActivity(intent)
                            }

                        })
                        callDialog.show()
                    }
                }
            }

        })
        recyclerOption.setAdapter(optionAdapter)

        constraintUserData.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                ActivityUtils.openActivity(mContext, EditDataActivity::class.java)
            }

        })

        constraintComment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val bundle = Bundle()
                // The comment screen is told which list to show through the "mode" int extra.
                bundle.putInt("mode", CommentActivity.MODE_REPLY_ME)
                ActivityUtils.openActivity(mContext, CommentActivity::class.java, bundle)
            }

        })

        constraintRun.setOnClickListener(object  : View.OnClickListener{
            override fun onClick(view: View?) {
                ActivityUtils.openActivity(mContext,RunRecordActivity::class.java)
            }

        })

        llRun.setOnClickListener(object  : View.OnClickListener{
            override fun onClick(view: View?) {
                ActivityUtils.openActivity(mContext,RunRecordActivity::class.java)
            }

        })

        frameMemberNum.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val bundle = Bundle()
                // Passes mode 1 to the signup screen; this tile is only visible to captains, see
                // `initMode`.
                bundle.putInt("mode",1)
                ActivityUtils.openActivity(mContext, SignupManagerActivity::class.java,bundle)
            }

        })

        llDynamic.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                ActivityUtils.openActivity(mContext, DynamicActivity::class.java)
            }

        })

        llActive.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                val bundle = Bundle()

                // Requires a signed-in user at click time (`user!!`). Captains go to
                // `ActiveManagerActivity` with mode 0, and everyone else goes to the
                // joined-activities screen with an empty bundle.
                if(MyApplication.instance.user!!.user_type == UserModel.TYPE_队长){
                    bundle.putInt("mode",0)
                    ActivityUtils.openActivity(mContext, ActiveManagerActivity::class.java,bundle)
                }else{
                    ActivityUtils.openActivity(mContext, JoinActiveManagerActivity::class.java,bundle)
                }
            }

        })

        llComplete.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                val bundle = Bundle()
                // The three status tiles open the same activity and differ only in the "status"
                // extra: this one sends 2, `llNoStart` sends 0 and `llIng` sends 1.
                bundle.putInt("status", 2)
                ActivityUtils.openActivity(mContext, JoinActiveManagerActivity::class.java,bundle)
            }

        })

        llNoStart.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                val bundle = Bundle()
                bundle.putInt("status", 0)
                ActivityUtils.openActivity(mContext, JoinActiveManagerActivity::class.java,bundle)
            }

        })

        llIng.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                val bundle = Bundle()
                bundle.putInt("status", 1)
                ActivityUtils.openActivity(mContext, JoinActiveManagerActivity::class.java,bundle)
            }

        })

        textLogout.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                logoutDialog.show()
            }

        })

        constraintExpire.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                // `renewVip` prepares the renewal request; on success its result bundle is
                // forwarded unchanged to the checkout screen.
                RequestUtils.getInstance(mContext).renewVip(onRequestSuccessListener = object : RequestUtils.OnRequestSuccessListener {
                    override fun onRequestSuccess(b: Bundle) {
                        ActivityUtils.openActivity(mContext, CheckoutActivity::class.java, b)
                    }
                })
            }

        })

        initMode()
        // Observed with the fragment as lifecycle owner, so updates stop when it is destroyed; a
        // null user leaves every view as it was.
        MyApplication.instance.liveUser.observe(this, object : Observer<UserModel?> {
            override fun onChanged(u: UserModel?) {
                if (u != null) {
                    GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, u.avatar), imgHeader)
                    textName.setText(u.nickname)
                    textAddress.setText(u.captain_city_name)

                    textMemberNum.setText(u.join_captain_count)
                    textDynamicNum.setText(u.community_num)
                    textActiveNum.setText(u.published_activity_count)
                    textRunNum.setText(u.run_record_num)
                    textRunNum2.setText(u.run_record_num + "次运动")
                    textDistance.setText("累计运动" + u.kilo_num)

                    // Expiry banner: more than 30 days hides it. Otherwise a positive count shows
                    // the days left, 0 shows "已到期", and a negative count shows the days overdue as
                    // an absolute value. For example, 31 is hidden, 30 shows "还有30天到期", and -5
                    // shows "已过期5天".
                    if (u.member_days > 30) {
                        constraintExpire.setVisibility(View.GONE)
                    } else {
                        constraintExpire.setVisibility(View.VISIBLE)
                        if (u.member_days > 0) {
                            textExpire.setText("您的战队会员还有" + u.member_days + "天到期")
                        } else if (u.member_days == 0) {
                            textExpire.setText("您的战队会员已到期")
                        } else {
                            textExpire.setText("您的战队会员已过期" + Math.abs(u.member_days) + "天")
                        }
                    }

                    // INVISIBLE rather than GONE keeps the tile's space in the layout for ordinary
                    // users.
                    if (u.user_type == UserModel.TYPE_普通) {
                        llKTeam.setVisibility(View.INVISIBLE)
                    } else {
                        llKTeam.setVisibility(View.VISIBLE)
                    }

                    // Only captain and member types set a label; any other type keeps whatever
                    // text the view already had.
                    when (u.user_type) {
                        UserModel.TYPE_队长 -> {
                            textKteam.setText("大K队长")
                        }
                        UserModel.TYPE_队员 -> {
                            textKteam.setText("大K队员")
                        }
                    }

                    // Both red dots show when their flag is positive; 0 or negative hides them but
                    // keeps their space.
                    if (u.is_show_red_join_captain > 0) {
                        pointMember.visibility = View.VISIBLE
                    } else {
                        pointMember.visibility = View.INVISIBLE
                    }

                    if (u.is_show_read > 0) {
                        pointComment.visibility = View.VISIBLE
                    } else {
                        pointComment.visibility = View.INVISIBLE
                    }
                }

            }

        })

    }

    // Sends the shop link with the user's access token. `getResult` handles the reply with
    // `ShowToast.ALL`, and nothing in the fragment changes on success.
    private fun editShopUrl(shopUrl: String) {
        Http.post {
            url = RiceHttpK.getUrl("submit-shop-url")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "shop_url" - shopUrl
            }
            onSuccess { data ->
                RiceHttpK.getResult(mContext, data, url, RiceHttpK.Companion.ShowToast.ALL)
            }
            // Network or server failure: the message is toasted, except messages containing
            // "java", which go only to the log and are replaced by "未知错误".
            onFail { error ->
                var err = error.message
                // Internal exception texts are logged and replaced by a generic message
                if ((error.message ?: "").contains("java")) {
                    Logger.e(err ?: "")
                    err = "未知错误"
                }
                ToastUtil.showShort(err)
            }
        }
    }

    // Asks the server to end the session. Local state is cleared only when `getResult` reports
    // success; otherwise the user stays signed in.
    private fun logout() {
        Http.post {
            url = RiceHttpK.getUrl("back-login")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
            }
            onSuccess { data ->
                if (RiceHttpK.getResult(mContext, data, url)) {
                    // Clearing app state first means the relaunched launcher starts with no user.
                    MyApplication.instance.clear()

                    val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                    // The intent is started from the application context, which requires
                    // `NEW_TASK`; `CLEAR_TASK` then removes every activity in the old task,
                    // including this fragment's host.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    val bundle = Bundle()
                    // "toMain" is passed so the launcher knows it was reached through logout.
                    bundle.putBoolean("toMain", true)
                    intent.putExtras(bundle)
                    val name = ActivityUtils.getTopActivity(MyApplication.instance)
                    // Skips the launch when the launcher is already on top, so a second copy is
                    // not stacked over it.
                    if (!name.contains("com.belsara.klubrun.activity.LauncherActivity")) {
                        MyApplication.instance.startActivity(intent)
                    }
                }
            }
            onFail { error ->
                var err = error.message
                // Internal exception texts are logged and replaced by a generic message
                if ((error.message ?: "").contains("java")) {
                    Logger.e(err ?: "")
                    err = "未知错误"
                }
                ToastUtil.showShort(err)
            }
        }
    }

    // Rebuilds the options from scratch, and `clear()` keeps repeated calls from duplicating
    // items. Captains get six items, the member-count tile and the "发布的活动" label; other types get
    // three items, no member tile and "参加的活动". Like the other paths that read `user!!`, it
    // requires a signed-in user.
    fun initMode() {
        if(MyApplication.instance.user!!.user_type == UserModel.TYPE_队长){
            frameMemberNum.visibility = View.VISIBLE
            textActiveTag.setText("发布的活动")
            options.clear()
            options.add(OptionModel("物料申请"))
            options.add(OptionModel("活动管理"))
            options.add(OptionModel("店铺管理"))
            options.add(OptionModel("我的动态"))
            options.add(OptionModel("我的账单"))
            // This phone value is fixed when the list is built, while the dial action reads
            // `systemInfo` again at tap time, so the two can differ if `systemInfo` changes in
            // between.
            options.add(OptionModel("联系客服",MyApplication.instance.systemInfo?.service_phone ?: ""))
            optionAdapter.notifyDataSetChanged()
        }else{
            // GONE removes the member-count tile from the layout entirely for non-captains.
            frameMemberNum.visibility = View.GONE
            textActiveTag.setText("参加的活动")
            options.clear()
            options.add(OptionModel("我的动态"))
            options.add(OptionModel("我的账单"))
            options.add(OptionModel("联系客服",MyApplication.instance.systemInfo?.service_phone ?: ""))
            optionAdapter.notifyDataSetChanged()
        }
    }

}
