/*
 * Shows a paged list of review entries for one activity, either sign-ups (mode 0) or team members
 * (mode 1), and can export the sign-up list as a spreadsheet file. mode, active_id and active_name
 * come from the launching intent through getIntentData, and initView reads mode, so they must be
 * set before it runs. initData posts the current page, then replaces the shared list on page 1 or
 * appends to it on later pages. Pull-to-refresh and onResume reset to page 1, load-more moves to
 * the next page, and failed pages are rolled back. download checks for an existing file, asks
 * before overwriting it, and drives dialogs from FileDownloader callbacks.
 */
package com.belsara.klubrun.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.typeToken
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.dialog.OkDialog
import com.belsara.dialog.TLoadingDialog
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.ReviewAdapter
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.model.ReviewModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.ToastUtil
import com.belsara.view.CircleView
import com.belsara.view.RiceToolbar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.io.File
import java.nio.charset.Charset

class SignupManagerActivity : BaseActivity() {
    /**
     * Backing data shared with reviewAdapter; initData changes it in place, and the adapter shows
     * the changes after notifyDataSetChanged.
     */
    var list: MutableList<ReviewModel> = mutableListOf()
    /**
     * Page number sent to the server, starting at 1; raised by load-more and lowered again when
     * that page fails, so the next load-more asks for it again.
     */
    var page = 1
    lateinit var reviewAdapter: ReviewAdapter
    var active_id = ""
    var active_name = ""
    /**
     * 0 selects the sign-up join list with export shown, 1 selects the team member list with
     * export hidden; any other value matches neither branch in initMode or initData.
     */
    var mode = 0
    var isSelectAll = false

    /**
     * Created once in initView and reused by every download call.
     */
    lateinit var reDonwloadDialog: OkCancelDialog
    lateinit var downloadingDialog: TLoadingDialog
    lateinit var downloadCompleteDialog: OkDialog
    override fun initView() {
        reDonwloadDialog = OkCancelDialog(mContext)
        reDonwloadDialog.setInfo("文件已存在，要重新下载吗？")
        downloadingDialog = TLoadingDialog(mContext, true, "下载中")
        downloadCompleteDialog = OkDialog(mContext)
        downloadCompleteDialog.setOkText("我知道了")
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(mContext)
        reviewAdapter = ReviewAdapter(mContext, list, ReviewAdapter.MODE_SHOW)

        // i indexes list directly, which works because the adapter was built on this same list.
        reviewAdapter.setOnItemClickListener { adapter, view, i ->
            val bundle = Bundle()
            bundle.putString("id", list.get(i).user_id)
            bundle.putStringArrayList("cert_image", list.get(i).cert_image)
            ActivityUtils.openActivity(mContext, ShowInfoActivity::class.java, bundle)
        }
        reviewAdapter.bindToRecyclerView(findViewById<RecyclerView>(R.id.recycler))
        findViewById<RecyclerView>(R.id.recycler).adapter = reviewAdapter

        // Passes the same mode and active_id so ReviewActivity works on the same activity.
        findViewById<LinearLayout>(R.id.llReview).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("mode", mode)
            bundle.putString("active_id", active_id)
            ActivityUtils.openActivity(mContext, ReviewActivity::class.java, bundle)
        }
        // No guard against overlapping requests: each load-more raises page before its request
        // returns.
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener {
            page += 1
            initData()
        }
        findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener {
            page = 1
            initData()
        }
        findViewById<TextView>(R.id.textExport).setOnClickListener {

            // The export URL carries the access token and activity id as query parameters; user
            // must be set, or the !! throws.
            download(RiceHttpK.getUrl("upload-excel-activity") + "?access_token=" + MyApplication.instance.user!!.access_token + "&activity_id=" + active_id)
        }


        initMode()
        initData()
    }

    /**
     * Downloads the sign-up list into the app's download folder, asking first if the file already exists.
     */
    private fun download(url: String, isReDownload: Boolean = false) {
        // Example: active_id "12" and active_name "Run" give <app external
        // Downloads>/KlubRun/Signup/12.Run.xls.
        val path = "/" + "KlubRun" + "/" + "Signup" + "/"
        val fileStr = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath + path + active_id + "." +active_name + ".xls"
        val file = File(fileStr)

        // On the first call with an existing file, the OK listener re-enters with isReDownload
        // true, the dialog shows, and this call returns; that second call deletes the old file
        // before downloading.
        if (file.exists()) {
            if (!isReDownload) {
                reDonwloadDialog.setOnOkClickListener(object : OkCancelDialog.OnOkClickListener {
                    override fun onOkClick() {
                        download(url, true)
                    }
                })
                reDonwloadDialog.show()
                return
            } else {
                file.delete()
            }
        }
        // Shown before the task starts; connected and progress show it again while bytes arrive.
        downloadingDialog.show()
        FileDownloader.setup(mContext)
        FileDownloader.getImpl().create(url).setPath(fileStr).setListener(object : FileDownloadListener() {
            // 等待，已经进入下载队列
            override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            override fun warn(task: BaseDownloadTask?) {
            }

            // 连接中
            override fun connected(
                task: BaseDownloadTask,
                etag: String?,
                isContinue: Boolean,
                soFarBytes: Int,
                totalBytes: Int
            ) {
                runOnUiThread {
                    downloadingDialog.show()
                }
            }

            // 正在下载
            override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                runOnUiThread {
                    downloadingDialog.show()
                }
            }

            // 下载完成
            override fun completed(task: BaseDownloadTask?) {
                runOnUiThread {
                    downloadingDialog.dismiss()
                    // The completion text includes the full saved path so the user can find the
                    // file.
                    downloadCompleteDialog.setInfo("名单下载完成，保存在${fileStr}")
                    downloadCompleteDialog.show()
                }
            }

            // 暂停下载
            override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            // 下载异常
            override fun error(task: BaseDownloadTask?, e: Throwable?) {
                // An error only dismisses the loading dialog and prints the stack trace; no
                // message is shown.
                runOnUiThread {
                    downloadingDialog.dismiss()
                }
                e?.printStackTrace()
            }

            override fun blockComplete(task: BaseDownloadTask?) {
            }

            // 重试，期间会回调connected
            override fun retry(task: BaseDownloadTask?, ex: Throwable?, retryingTimes: Int, soFarBytes: Int) {
            }


        }).start()
    }


    private fun initMode() {
        // Only sets the title, counter label and export visibility; data loading is chosen
        // separately in initData by the same mode.
        when (mode) {
            0 -> {
                findViewById<RiceToolbar>(R.id.toolbar).setTitle("报名审核")
                findViewById<TextView>(R.id.textNum).text = "报名待审核"
                findViewById<TextView>(R.id.textExport).visibility = View.VISIBLE
            }
            1 -> {
                findViewById<RiceToolbar>(R.id.toolbar).setTitle("战队成员")
                findViewById<TextView>(R.id.textNum).text = "待审核"
                findViewById<TextView>(R.id.textExport).visibility = View.GONE
            }
        }
    }

    private fun initData() {
        Http.post {
            when (mode) {
                0 -> url = RiceHttpK.getUrl("activity-join-list")
                1 -> url = RiceHttpK.getUrl("team-member-list")
            }
            // type is always "1", and page is sent as text.
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "type" - "1"
                "page" - page.toString()
                "activity_id" - active_id
            }
            // Runs after success or failure and ends both the refresh and load-more animations,
            // whichever started the request.
            onFinish {
                findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore()
                findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh()
            }
            onSuccess { byts ->
                val context: Context = mContext
                val target: Any = context
                // Resolves an AppCompatActivity from mContext so the NO_DATA branch can use
                // startActivityForResult; if none is found, it falls back to
                // context.startActivity.
                var activity: AppCompatActivity? = null
                if (target is AppCompatActivity) {
                    activity = target
                } else if (target is Fragment) {
                    activity = target.activity as AppCompatActivity
                }
                // The body is decoded with the platform default charset, then PublicModel reads
                // the envelope fields code, data and message.
                val json = String(byts, Charset.defaultCharset())
                val result = PublicModel.forjson(json)
                Logger.d(this@post.url)
                Logger.json(json)
                var data: ListsModel<ReviewModel>? = null
                when (result.code) {
                    RiceHttpK.SUCCESS -> {
                        // Only this branch fills data; every other code leaves it null, so the
                        // list is left unchanged.
                        data = StringNullAdapter.gson.fromJson(result.data, typeToken<ListsModel<ReviewModel>>())
                    }
                    RiceHttpK.NO_TOKEN -> {
                        // session expired: log out and return to the launcher
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        // Skips starting the launcher again when it is already the top activity.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                .contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    RiceHttpK.NO_DATA -> {
                        // profile incomplete: open the info page
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                .contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                // The result comes back to the calling activity's onActivityResult
                                // under this request code.
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                    else -> ToastUtil.showShort(result.message)
                }
                // The point indicator shows only when no_published_num is positive. Page 1 clears
                // the list so a refresh replaces it; later pages append, so 10 rows plus a 10-row
                // page 2 give 20.
                data?.run {
                    if (no_published_num > 0) {
                        findViewById<CircleView>(R.id.point).visibility = View.VISIBLE
                    } else {
                        findViewById<CircleView>(R.id.point).visibility = View.INVISIBLE
                    }
                    if (page == 1) {
                        list.clear()
                    }
                    list.addAll(lists)
                    reviewAdapter.notifyDataSetChanged()
                }
                // A non-success code rolls back a load-more page the same way onFail does, so
                // after page 3 fails, page returns to 2.
                if (data == null && page > 1) page -= 1
            }
            onFail { error ->
                // A failed page is asked for again by the next load-more.
                if (page > 1) page -= 1
                var message = error.message
                // Messages containing "java", such as exception class names, are logged and
                // replaced with a generic text before the toast.
                if ((error.message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }


    override fun clear() {
    }

    override fun getIntentData() {
        // Missing extras fall back to mode 0 and empty ids, so the request then sends an empty
        // activity_id.
        mode = intent.extras?.getInt("mode", 0) ?: 0
        active_id = intent.extras?.getString("active_id", "") ?: ""
        active_name = intent.extras?.getString("active_name", "") ?: ""
    }

    override fun onResume() {
        super.onResume()
        // Returning to this screen, for example from ReviewActivity or ShowInfoActivity, reloads
        // from the first page and discards any pages loaded further down.
        page = 1
        initData()
    }

    override fun getLayoutId() = R.layout.activity_signup_manager
}
