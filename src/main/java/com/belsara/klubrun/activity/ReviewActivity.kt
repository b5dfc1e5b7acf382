/*
 * Shows a list of pending applicants and lets the user approve or refuse a selected subset, in one
 * of two modes: sign-up review for an activity or review of requests to join a team. getIntentData
 * reads the mode and activity id, and initView wires the adapter and click handlers, applies the
 * mode's labels, then loads the list. The activity owns the ReviewModel list and shares that same
 * instance with ReviewAdapter, so every change is made in place and followed by a notify call.
 * submit posts the selected ids to a mode- and verdict-specific endpoint and, when the server
 * accepts, reloads through initData, which also clears the selection.
 */
package com.belsara.klubrun.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.ReviewAdapter
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.model.ReviewModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import kotlinx.android.synthetic.main.activity_review.*
import java.nio.charset.Charset

class ReviewActivity : BaseActivity() {
    companion object {
        const val MODE_REVIEW_ACTIVE=0

        const val MODE_REVIEW_JOIN=1


    }
    /**
     * Mirrors the select-all toggle. Row taps recompute it from the adapter, the select-all button
     * flips it, and every successful reload resets it to false.
     */
    var isSelectAll=false
    /**
     * Holds MODE_REVIEW_ACTIVE or MODE_REVIEW_JOIN. Any other value matches no when branch, so no
     * title is set and no url is assigned in either request.
     */
    var mode=0
    lateinit var reviewAdapter:ReviewAdapter
    /**
     * The adapter receives this exact instance, so reloads use clear and addAll; reassigning the
     * field would leave the adapter showing the old rows.
     */
    var list= mutableListOf<ReviewModel>()
    /**
     * Sent as activity_id in every request, including team-join mode. It is an empty string when
     * the intent has no such extra.
     */
    var active_id=""
    override fun initView() {
        recycler.layoutManager = LinearLayoutManager(mContext)

        // A zero change duration means the notifyDataSetChanged redraws after checkbox toggles
        // show no change animation.
        recycler.itemAnimator?.changeDuration = 0

        reviewAdapter=ReviewAdapter(mContext,list)
        reviewAdapter.bindToRecyclerView(recycler)

        reviewAdapter.setOnItemClickListener(object :BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                view: View,
                i: Int
            ) {
                val bundle=Bundle()
                // Opens the tapped row's user with their certificate images, using position i as
                // an index into the shared list.
                bundle.putString("id",list[i].user_id)
                bundle.putStringArrayList("cert_image",list[i].cert_image)
                ActivityUtils.openActivity(mContext,
                    ShowInfoActivity::class.java,bundle)
            }
        })
        reviewAdapter.onSelectedListener = (object :ReviewAdapter.OnSelectedListener{
            // Flips the row's own isChecked, then asks the adapter whether every row is now
            // checked instead of using the isSelectedAll argument. For example, checking the last
            // of three unchecked rows turns the toggle on.
            override fun onSelected(position: Int,isSelectedAll:Boolean) {
                val isCheck=list[position].isChecked
                list[position].isChecked=!isCheck
                this@ReviewActivity.isSelectAll=reviewAdapter.isSelectedAll()
                if (isSelectAll){
                    textSelectAll.setCompoundDrawablesRelativeWithIntrinsicBounds(mContext.resources.getDrawable(R.drawable.icon_checked),null,null,null)
                }else{
                    textSelectAll.setCompoundDrawablesRelativeWithIntrinsicBounds(mContext.resources.getDrawable(R.drawable.icon_uncheck),null,null,null)
                }
                // The label shows the adapter's current selected count, such as 2 after two rows
                // are checked.
                textTotal.text="已选择${reviewAdapter.getSelectedNums()}人"
                reviewAdapter.notifyDataSetChanged()
            }
        })
        recycler.adapter=reviewAdapter


        // A row change that checked every row has already set isSelectAll to true, so the next tap
        // here unchecks all rows.
        llSelectAll.setOnClickListener {
            isSelectAll=!isSelectAll
            if (isSelectAll){textSelectAll.setCompoundDrawablesRelativeWithIntrinsicBounds(mContext.resources.getDrawable(R.drawable.icon_checked),null,null,null)
            }else{
                textSelectAll.setCompoundDrawablesRelativeWithIntrinsicBounds(mContext.resources.getDrawable(R.drawable.icon_uncheck),null,null,null)
            }
            //全选
            reviewAdapter.selectedAll(isSelectAll)
            textTotal.text="已选择${reviewAdapter.getSelectedNums()}人"
        }
        // initMode only sets texts. initData reads mode to pick its url, so both rely on
        // getIntentData having set mode earlier.
        initMode()
        initData()
        llPass.setOnClickListener { submit(true) }
        llNoPass.setOnClickListener { submit(false) }
    }

    private fun initMode(){
        when (mode){
            MODE_REVIEW_ACTIVE->{
                toolbar.setTitle("报名审核")
                textAccept.text="审核通过"
                textRefuse.text="审核不通过"
            }
            MODE_REVIEW_JOIN->{
                toolbar.setTitle("加入战队审核")
                textAccept.text="同意加入战队"
                textRefuse.text="拒绝加入战队"
            }
        }
    }
    fun initData(){
        // Both modes send type "2". The list endpoint differs by mode.
        Http.post {
            when (mode){
                MODE_REVIEW_ACTIVE->{
                    url=RiceHttpK.getUrl("activity-join-list")
                }
                MODE_REVIEW_JOIN->{
                    url=RiceHttpK.getUrl("team-member-list")
                }
            }
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "type" - "2"
                "activity_id" - active_id
            }

            onSuccess { byts ->
                val context: Context = mContext
                var activity: AppCompatActivity? = null
                if (context is AppCompatActivity) {
                    activity = context
                } else if ((context as Any) is Fragment) {
                    activity = (context as Fragment).activity as AppCompatActivity
                }
                // The response bytes are decoded with the platform default charset before being
                // parsed and logged.
                val json = String(byts, Charset.defaultCharset())
                val data = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                // code 0: success, 20: not logged in, 999: profile incomplete
                val model: ListsModel<ReviewModel>? = when (data.code) {
                    RiceHttpK.SUCCESS -> {
                        StringNullAdapter.gson.fromJson<ListsModel<ReviewModel>>(data.data)
                    }
                    RiceHttpK.NO_TOKEN -> {
                        ToastUtil.showShort("请先登录")
                        // The session is cleared, then LauncherActivity is restarted in a fresh
                        // task with toMain set. The top-activity check prevents stacking a second
                        // launcher when it is already showing.
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                        null
                    }
                    RiceHttpK.NO_DATA -> {
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        // The same guard applies here. When an AppCompatActivity is available the
                        // screen is opened for a result; otherwise it is started from the plain
                        // context.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                        null
                    }
                    else -> {
                        ToastUtil.showShort(data.message)
                        null
                    }
                }
                // The rows are replaced in place, then the selection is reset so that checks from
                // the previous load do not carry over.
                if (model!=null){
                    list.clear()
                    list.addAll(model.lists)
                    reviewAdapter.notifyDataSetChanged()

                    isSelectAll=false
                    textSelectAll.setCompoundDrawablesRelativeWithIntrinsicBounds(mContext.resources.getDrawable(R.drawable.icon_uncheck),null,null,null)
                    reviewAdapter.selectedAll(isSelectAll)
                    textTotal.text="已选择${reviewAdapter.getSelectedNums()}人"
                }
            }
            onFail { error ->
                var message = error.message
                // Messages containing "java", such as exception text, are logged and shown as
                // generic text. Other messages, or null, go straight to the toast.
                if ((error.message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }

        }
    }

    private fun submit(isPass:Boolean){
        // Selected ids come back as one string. An empty string means nothing is checked, so the
        // user is prompted and no request is sent.
        if (TextUtils.isEmpty(reviewAdapter.getSelectedIds())){
            ToastUtil.showShort("请选择用户")
            return
        }
        Http.post {

            // Mode and isPass together choose one of four endpoints. For example, MODE_REVIEW_JOIN
            // with isPass false posts to refuse-join-captain.
            when (mode){
                MODE_REVIEW_ACTIVE->{
                    if (isPass){
                        url=RiceHttpK.getUrl("pass-activity-join")
                    }else{
                        url=RiceHttpK.getUrl("refuse-activity-join")
                    }
                }
                MODE_REVIEW_JOIN->{
                    if (isPass){
                        url=RiceHttpK.getUrl("pass-join-captain")
                    }else{
                        url=RiceHttpK.getUrl("refuse-join-captain")
                    }
                }
            }
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "ids" - reviewAdapter.getSelectedIds()
                "activity_id" - active_id
            }

            onSuccess {
                // getResult judges the response. Only when it returns true is the list reloaded,
                // which drops the handled applicants and clears the selection.
                if (RiceHttpK.getResult(mContext,it,url)){
                    initData()
                }
            }
            onFail { error ->
                var message = error.message
                if ((error.message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }

        }
    }

    override fun getIntentData() {
        // Missing extras fall back to MODE_REVIEW_ACTIVE and an empty activity id.
        mode=intent.extras?.getInt("mode",0)?:0
        active_id=intent.extras?.getString("active_id","")?:""
    }

    override fun clear() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_review
    }
}
