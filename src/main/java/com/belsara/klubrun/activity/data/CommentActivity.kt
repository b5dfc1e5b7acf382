/*
 * Shows a paged comment list in one of two modes taken from the intent extras: replies under a
 * parent comment, with a box for posting a new reply, or comments addressed to the current user.
 * initView builds the adapter and the pull-to-refresh callbacks, applies the mode, then loads page
 * 1. initData picks the endpoint from mode, reacts to the server's result code and merges the
 * returned rows into listDatas, which the adapter shows directly. The page counter is shared by
 * the refresh callbacks and initData and is rolled back when a load yields nothing. initMode reads
 * mode, so mode must be set before initView runs.
 */
package com.belsara.klubrun.activity.data

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.DynamicDetailActivity
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.SignupInfoActivity
import com.belsara.klubrun.adapter.CommentAdapter
import com.belsara.klubrun.model.CommentModel
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.utils.RequestUtils
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import kotlinx.android.synthetic.main.activity_comment_list.*
import java.nio.charset.Charset

/**
 * 评论列表
 * 通过mode区分模式
 * comment_id 上层评论ID
 * MODE_COMMENT_LIST = 0 评论详情
 *      可传递评论类型的序列化对象 [comment]，作为列表首条，并作为回复的 reply_comment_id
 * MODE_REPLY_ME = 1 我收到的评论
 */
class CommentActivity : BaseActivity() {
    /**
     * Values of the "mode" intent extra.
     */
    companion object {
        const val MODE_COMMENT_LIST = 0
        const val MODE_REPLY_ME = 1
    }

    /**
     * Assigned in initView; reading it earlier throws.
     */
    lateinit var mAdapter: CommentAdapter
    var mode :Int = MODE_COMMENT_LIST
    /**
     * Optional parent comment: on page 1 it is pinned as the first row, and its community_id and
     * id are sent when posting a reply.
     */
    var model : CommentModel? = null
    /**
     * Held by the adapter, so it is changed in place and then the adapter is notified.
     */
    var listDatas = mutableListOf<CommentModel>()
    /**
     * Starts at 1; load-more raises it before the request, and failures or empty results lower it
     * again.
     */
    var page = 1
    var comment_id:String = ""
    var position = -1
    override fun initView() {
        mAdapter = CommentAdapter(mContext, listDatas)
        // Horizontal padding only; top and bottom are 0.
        recycler.setPadding(mContext.resources.getDimensionPixelSize(R.dimen.dp_4), 0, mContext.resources.getDimensionPixelSize(R.dimen.dp_4), 0)
        recycler.layoutManager = LinearLayoutManager(mContext)
        recycler.adapter = mAdapter
        mAdapter.bindToRecyclerView(recycler)
        mAdapter.setEmptyView(R.layout.no_data)
        // Load-more from page 3 asks for page 4; if that fails, page returns to 3.
        refresh.setOnLoadMoreListener { page++;initData() }
        refresh.setOnRefreshListener { page = 1;  initData() }
        textPushComment.setOnClickListener{
            // A blank input only shows the field's hint as a toast and sends nothing.
            if(TextUtils.isEmpty(editComment.text.toString())) {
                ToastUtil.showShort(editComment.hint.toString())
                return@setOnClickListener
            }
            var map : HashMap<String, String> = hashMapOf()
            map.put("content",editComment.text.toString())
            // With no parent model, both ids are sent as empty strings.
            map.put("community_id",model?.community_id?:"")
            map.put("reply_comment_id",model?.id?:"")

            // On success the input is cleared; the list is not reloaded.
            RequestUtils.getInstance(mContext).sendComment(map, null, object : RequestUtils.OnRequestSuccessListener{
                override fun onRequestSuccess(bundle: Bundle) {
                    editComment.setText("")
                }
            })
        }
        initMode()
        initData()
    }

    /**
     * 初始化模式
     */
    private fun initMode() {
        // A mode other than these two keeps the layout's title and visibility and the adapter's
        // defaults.
        when(mode){
            MODE_COMMENT_LIST ->{//评论列表
                toolbar.setTitle("评论详情")
                llComment.visibility = View.VISIBLE
                mAdapter.showUnread = false
            }
            MODE_REPLY_ME ->{//我收到的评论
                toolbar.setTitle("我收到的评论")
                llComment.visibility = View.GONE
                mAdapter.showUnread = true
                // The row is marked read in the background while the detail screen opens at once
                // with the row's community_id.
                mAdapter.setOnItemClickListener { adapter, view, position -> signRead(position)
                    var bundle = Bundle().apply {
                        putString("id" , listDatas[position].community_id)
                    }
                    ActivityUtils.openActivity(mContext, DynamicDetailActivity::class.java, bundle) }
            }
        }
    }

    /**
     * Posts the read flag for one row; on success sets is_read to 1 and redraws only that row.
     */
    private fun signRead(position: Int) {

        Http.post {
            url = RiceHttpK.getUrl("set-read")
            params {
                "access_token" minus MyApplication.instance.user!!.access_token
                "comment_id" minus listDatas[position].id
            }
            onSuccess {
                if (RiceHttpK.getResult(mContext, it, url, RiceHttpK.Companion.ShowToast.NONE)) {//success
                    listDatas[position].is_read = 1
                    mAdapter.notifyItemChanged(position)
                }
            }

            onFail {
                var errormsg: String = it.message ?: ""
                // Messages containing "java" are logged and replaced by a generic message before
                // the toast.
                if ((it.message ?: "").contains("java")) {
                    Logger.e(errormsg)
                    errormsg = "未知错误"
                }
                ToastUtil.showShort(errormsg)
            }
        }
    }

    private fun initData() {

        Http.post {
            // Comment-list mode asks for the replies to comment_id; reply-me mode asks for
            // comments on the user's posts.
            if (mode == MODE_COMMENT_LIST) {
                url = RiceHttpK.getUrl("reply-comment-list")
            }else if (mode == MODE_REPLY_ME) {
                url = RiceHttpK.getUrl("comment-list")
            }
            params {
                "access_token" minus MyApplication.instance.user!!.access_token
                "is_self" minus "1"
                "comment_id" minus comment_id
                "page" minus page.toString()
            }
            onSuccess {
                val context: Context = mContext
                var activity: AppCompatActivity? = null
                // Finds an AppCompatActivity so the profile screen below can be started for a
                // result; otherwise the plain context is used.
                if (context is AppCompatActivity) {
                    activity = context
                } else if ((context as Any) is Fragment) {
                    activity = ((context as Any) as Fragment).activity as AppCompatActivity
                }
                // The response bytes are decoded with the platform default charset.
                val json = String(it, Charset.defaultCharset())
                val result = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                var listsModel: ListsModel<CommentModel>? = null
                // Only a SUCCESS code fills listsModel; every other code leaves it null.
                when (result.code) {
                    RiceHttpK.SUCCESS -> {
                        listsModel = StringNullAdapter.gson.fromJson<ListsModel<CommentModel>>(result.data)
                    }
                    // Clears the stored session and restarts the launcher as a new task with the
                    // old stack cleared, unless the launcher is already on top.
                    RiceHttpK.NO_TOKEN -> {//未登录，回到启动页
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    // Opens the profile-completion screen unless it is already on top.
                    RiceHttpK.NO_DATA -> {//资料未完善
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
                    else -> ToastUtil.showShort(result.message)
                }
                // Page 1 replaces the rows and re-pins the parent first; later pages append, so 10
                // rows plus a page of 10 gives 20.
                if (listsModel!=null){
                    if (page==1){
                        listDatas.clear()
                        if (model!=null){
                            listDatas.add(model!!)
                        }
                    }
                    // Children of every row already in the list are cleared before the new page is
                    // added.
                    for (comment in listDatas) {
                        comment.children.clear()
                    }
                    listDatas.addAll(listsModel.lists)
                    mAdapter.notifyDataSetChanged()
                } else if (page > 1) page--
            }

            // Stops both indicators whether the request succeeded or failed.
            onFinish { refresh.finishRefresh();refresh.finishLoadMore() }

            onFail {
                // Network failure rolls back a load-more the same way.
                if (page > 1) page--
                var errormsg: String = it.message ?: ""
                if ((it.message ?: "").contains("java")) {
                    Logger.e(errormsg)
                    errormsg = "未知错误"
                }
                ToastUtil.showShort(errormsg)
            }
        }
    }

    override fun getIntentData() {
        // Missing extras mean comment-list mode with an empty comment_id.
        mode = intent.extras?.getInt("mode",MODE_COMMENT_LIST) ?:MODE_COMMENT_LIST
        comment_id = intent.extras?.getString("comment_id","")?:""
        // Casting a missing "comment" extra throws; the catch leaves model null.
        try {
            model = intent.extras?.getSerializable("comment") as CommentModel
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Nothing to release here.
     */
    override fun clear() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_comment_list
    }
}
