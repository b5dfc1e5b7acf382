/*
 * Shows one community post and its comments. The post id comes from a deep link or an intent
 * extra, and then the code checks that a user and a device token exist. If they do, it fetches the
 * post detail and fills in the author, the text, and either a video tile or an image banner.
 * Comments load page by page into one mutable list that the adapter shares, and the load-more
 * label drives the page counter. Sharing and reporting go through two dialogs created in initView,
 * whose callbacks initData wires once the post model arrives. Each list or detail reply is decoded
 * by getResultData, which sends non-success codes to a toast or to another screen.
 */
package com.belsara.klubrun.activity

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
import com.belsara.dialog.TextOptionDialog
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.data.CommentActivity
import com.belsara.klubrun.adapter.CommentAdapter
import com.belsara.klubrun.dialog.ShareDialog
import com.belsara.klubrun.model.CommentModel
import com.belsara.klubrun.model.DynamicDetailModel
import com.belsara.klubrun.model.IdNameModel
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.resultmodel.ModelModel
import com.belsara.klubrun.utils.GlideImageLoader
import com.belsara.klubrun.utils.RequestUtils
import com.belsara.klubrun.utils.ShareUtils
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import com.youth.banner.listener.OnBannerListener
import kotlinx.android.synthetic.main.activity_dynamic_detail.*

import java.nio.charset.Charset

class DynamicDetailActivity : BaseActivity() {
    /**
     * Stays null until the detail request succeeds, so initData reads every field through safe
     * calls.
     */
    var model: DynamicDetailModel? = null
    lateinit var shareDialog: ShareDialog
    lateinit var feedbackDialog: TextOptionDialog<IdNameModel>

    override fun getLayoutId(): Int {
        return R.layout.activity_dynamic_detail
    }

    override fun initView() {
        imgBack.setOnClickListener { finish() }
        shareDialog= ShareDialog(mContext,true)
        // The report reasons come from systemInfo.reportTypeList; the !! throws if systemInfo has
        // not been loaded yet.
        feedbackDialog= TextOptionDialog(mContext,MyApplication.instance.systemInfo!!.reportTypeList)
        feedbackDialog.setTitle("选择举报理由")
        feedbackDialog.setCancelable(true)
        feedbackDialog.setCanceledOnTouchOutside(true)

        recycler.layoutManager = LinearLayoutManager(mContext)
        commentAdapter= CommentAdapter(mContext,listComments)
        // Opens CommentActivity with both the comment id and the whole serialized comment at the
        // tapped position.
        commentAdapter.setOnItemClickListener { adapter, view, position ->
            var param = Bundle()
            param.putString("comment_id", listComments.get(position).id)
            param.putSerializable("comment", listComments.get(position))
            ActivityUtils.openActivity(mContext, CommentActivity::class.java, param)
        }
        recycler.adapter=commentAdapter
        recycler.setHasFixedSize(true)
        recycler.setNestedScrollingEnabled(false)
        textLoadMore.setOnClickListener {
            // The page is raised before the request. initComment lowers it again on failure or an
            // empty decode, so a failed page 3 falls back to 2 and the next tap asks for 3 again.
            page++
            initComment()
        }
        textPushComment.setOnClickListener {
            // With an empty input, the field's hint text is shown as the toast.
            if (TextUtils.isEmpty(editComment.text.toString())) {
                ToastUtil.showShort(editComment.hint.toString())
                return@setOnClickListener
            } else {
                val param = HashMap<String, String>();
                    param.put("community_id", id)
                param.put("content", editComment.text.toString())

                // Posts the comment for the current id. On success only the input box is cleared.
                RequestUtils.getInstance(mContext).sendComment(param, null, object : RequestUtils.OnRequestSuccessListener {
                    override fun onRequestSuccess(b: Bundle) {
                        editComment.setText("")
                    }
                })
                return@setOnClickListener
            }
        }
        // With no user or no device token, app state is cleared and LauncherActivity starts in a
        // fresh task with toMain=true (unless it is already on top), and this screen closes.
        // Otherwise the detail fetch begins. The same block appears in getIntentData and
        // getResultData.
        if (MyApplication.instance.user == null
            || TextUtils.isEmpty(MyApplication.instance.deviceToken)) {
                ToastUtil.showShort("请先登录")
                MyApplication.instance.clear()
                val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                val bundle = Bundle()
                bundle.putBoolean("toMain", true)
                intent.putExtras(bundle)
                if (!ActivityUtils.getTopActivity(MyApplication.instance)
                        .contains("com.belsara.klubrun.activity.LauncherActivity")
                ) {
                    MyApplication.instance.startActivity(intent)
                }
                finish()
            }else {
                getData()
            }

    }



    fun initData() {
        // Avatar and video URLs are built against RiceHttpK.base_url before loading.
        GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url,model?.user_avatar),imgHeader)
        GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url,model?.video),imgVideo)

        textTitle.setText(model?.user_name)
        // A target of -1 opens the report dialog instead of sharing. Otherwise the share uses the
        // author name as title, the content, share_url and the first image (null when there are
        // none).
        shareDialog.onOkClickListener = (object : ShareDialog.OnOkClickListener {
            override fun onOkClick( target: Int) {
                if (target != -1) {
                    ShareUtils.doShare(this@DynamicDetailActivity,model?.user_name,model?.content,model?.share_url,model?.image?.firstOrNull(),target)
                } else {
                    feedbackDialog.show()
                }
            }
        })
        imgShare.setOnClickListener {
            shareDialog.show()
        }
        textContent.setText(model?.content)
        textTime.setText(model?.created_at)
        frameVideo.setOnClickListener {
            var param = Bundle()
            param.putString("url", model?.video)
            ActivityUtils.openActivity(mContext, PlayerActivity::class.java, param)
        }
        // Resetting to 1 makes the first initComment call replace the list rather than append to
        // it.
        page=1
        // A non-empty video shows the video tile and hides the banner as INVISIBLE, which keeps
        // its layout space. Without a video, the images run in the banner instead.
        if (TextUtils.isNotEmpty(model?.video)){
            frameVideo.visibility=View.VISIBLE
            banner.visibility= View.INVISIBLE
        }else{
            frameVideo.visibility=View.INVISIBLE
            banner.visibility= View.VISIBLE
            banner.setImageLoader(GlideImageLoader())
            banner.setImages(model?.image)
            banner.setDelayTime(2000)
            banner.setIndicatorGravity(6)
            banner.start()
            banner.setOnBannerListener(object : OnBannerListener{
                override fun OnBannerClick(position: Int) {
                    // Passes the tapped index and the full image list to ShowImageActivity.
                    val intent = Intent(mContext, ShowImageActivity::class.java)
                    intent.putExtra("position", position)
                    intent.putStringArrayListExtra("url", model?.image as ArrayList<String>)
                    mContext.startActivity(intent)
                }
            })

        }
        // Picking a reason sends its id to feedback, which reports the current post.
        feedbackDialog.setOnOkClickListener(object :
            TextOptionDialog.OnOkClickListener<IdNameModel> {
            override fun onOkClick( bean: IdNameModel) {
                feedback(bean.id)
            }
        })
        // Loads the first page of comments once the post is shown.
        initComment()
    }

    /**
     * Post id used by every request. It stays empty unless getIntentData finds it in a deep link
     * or the extras.
     */
    var id = ""

    /**
     * Deep links are used only when the intent data has a non-empty query. If data is present but
     * the query is empty, id stays empty. Without intent data, id comes from the "id" extra.
     */
    override fun getIntentData() {
        if (intent.data != null) {
            if (TextUtils.isNotEmpty(intent.data?.query)) {
                val uri = intent.data

                if (uri != null) {
                    if (uri.scheme == "klubrunforhtml" && uri.host == "klubruncommunity") {
                        if (TextUtils.isNotEmpty(uri.getQueryParameter("ID"))) {
                            id = uri.getQueryParameter("ID") ?: ""
                        }
                        // A deep-link entry runs the same login check here and closes the screen
                        // when no user or token is present.
                        if (MyApplication.instance.user == null
                            || TextUtils.isEmpty(MyApplication.instance.deviceToken)) {
                            ToastUtil.showShort("请先登录")
                            MyApplication.instance.clear()
                            val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            val bundle = Bundle()
                            bundle.putBoolean("toMain", true)
                            intent.putExtras(bundle)
                            if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                    .contains("com.belsara.klubrun.activity.LauncherActivity")
                            ) {
                                MyApplication.instance.startActivity(intent)
                            }
                            finish()
                        }
                    }
                } else {
                    id= intent.extras?.getString("id", "")?:""
                }
            }
        }else{
            id= intent.extras?.getString("id", "")?:""
        }
    }

    /**
     * Submits the report with the token, post id and reason id. RiceHttpK.getResult handles the
     * reply in ALL toast mode.
     */
    private fun feedback(reportTypeId: String) {
        Http.getPost {
            url = RiceHttpK.getUrl("submit-report")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "community_id" - id
                "report_type_id" - reportTypeId
            }
            onSuccess {
                RiceHttpK.getResult(mContext, it, url, RiceHttpK.Companion.ShowToast.ALL)
            }
            onFail { error ->
                var message = error.message
                // Messages that contain "java", such as exception class names, are logged and
                // replaced with a generic message before the toast.
                if ((error.message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }


    /**
     * One-based page counter shared by the load-more label and initComment.
     */
    var page = 1
    /**
     * The adapter holds this same list, so it is changed in place and then notified rather than
     * replaced.
     */
    var listComments: MutableList<CommentModel> = arrayListOf()

    lateinit var commentAdapter:CommentAdapter

    /**
     * Requests one page of comments for the current id and page.
     */
    private fun initComment() {
        Http.getPost {
            url = RiceHttpK.getUrl("comment-list")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "community_id" - id
                "page" - page.toString()
            }
            // The label is disabled while a request runs, so taps cannot raise the page twice.
            // onFinish enables it again.
            onStart {
                textLoadMore.text="加载中···"
                textLoadMore.isClickable=false
            }
            onFinish {
                textLoadMore.text="点击加载更多"
                textLoadMore.isClickable=true
            }
            onSuccess {
                var result =
                    getResultData<ListsModel<CommentModel>>(mContext, it, url)

                if (result != null) {
                    // Page 1 replaces the list; each later page appends to it.
                    if (page==1){
                        listComments.clear()
                    }
                    listComments.addAll(result.lists)
                    commentAdapter.notifyDataSetChanged()
                } else if (page > 1) page--
            }
            onFail { error ->
                if (page > 1) page--
                var message = error.message
                if ((error.message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }

    /**
     * Fetches the post detail. initData, and with it the share and report wiring and the first
     * comment page, runs only when the decode returns a model.
     */
    private fun getData() {
        Http.getPost {
            url = RiceHttpK.getUrl("community-detail")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "community_id" - id
            }
            onSuccess {
                var result =
                    getResultData<ModelModel<DynamicDetailModel>>(mContext, it, url)
                if (result != null) {
                    model = result.model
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

    // Decodes a server reply; on code 0 returns the parsed data, otherwise shows a toast
    // or sends the user to login (code 20) or to profile completion (code 999).
    private inline fun <reified T : Any> getResultData(context: Context, byts: ByteArray, url: String): T? {
        // The hosting activity is resolved so the profile-completion branch can use
        // startActivityForResult when one exists, and fall back to startActivity otherwise.
        var activity: AppCompatActivity? = null
        if (context is AppCompatActivity) {
            activity = context
        } else if ((context as Any) is Fragment) {
            activity = ((context as Any) as Fragment).activity as AppCompatActivity
        }
        // Reply bytes are decoded with the platform default charset.
        val json = String(byts, Charset.defaultCharset())
        val data = PublicModel.forjson(json)
        Logger.d(url)
        Logger.json(json)
        when (data.code) {
            // The reified T keeps generic arguments such as ListsModel<CommentModel>, so Gson
            // parses data.data into the full type.
            RiceHttpK.SUCCESS -> return StringNullAdapter.gson.fromJson<T>(data.data)
            RiceHttpK.NO_TOKEN -> {
                ToastUtil.showShort("请先登录")
                MyApplication.instance.clear()
                val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                val bundle = Bundle()
                bundle.putBoolean("toMain", true)
                intent.putExtras(bundle)
                if (!ActivityUtils.getTopActivity(MyApplication.instance)
                        .contains("com.belsara.klubrun.activity.LauncherActivity")
                ) {
                    MyApplication.instance.startActivity(intent)
                }
            }
            RiceHttpK.NO_DATA -> {
                ToastUtil.showLong("请先完善资料")
                val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                // The profile screen opens only if it is not already on top, which avoids stacking
                // duplicates when several replies fail.
                if (!ActivityUtils.getTopActivity(MyApplication.instance)
                        .contains("com.belsara.klubrun.activity.SignupInfoActivity")
                ) {
                    if (activity != null) {
                        activity.startActivityForResult(intent, 4672)
                    } else {
                        context.startActivity(intent)
                    }
                }
            }
            else -> ToastUtil.showShort(data.message)
        }
        // Every non-success code ends here with null, which callers treat as "no data".
        return null
    }

    /**
     * Nothing to release for this screen.
     */
    override fun clear() {

    }
}
