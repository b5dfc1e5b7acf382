/*
 * Shows a paged list of activities for the signed-in user, either the ones they published or the
 * ones they joined, depending on the mode argument. newInstance stores mode and status in the
 * fragment arguments. initView reads them back, picks the endpoint, fills paramMap with the status
 * filter and access token, and wires the adapter's row callbacks before handing off to the base
 * class. A row action either opens another screen with that row's data, posts a cancel request
 * that reloads from page one on success, or fetches the row's track file and opens it in the track
 * viewer. getData turns each JSON response into rows.
 */
package com.belsara.klubrun.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.klubrun.BaseDataFragment
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.activity.ActiveTrackActivity
import com.belsara.klubrun.activity.PushActiveActivity
import com.belsara.klubrun.activity.SignupManagerActivity
import com.belsara.klubrun.adapter.ActiveAdapter
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.model.ActiveModel
import com.belsara.klubrun.model.CostModel
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import java.io.File

class ActiveListFragment : BaseDataFragment<ActiveModel<CostModel>, ActiveAdapter>() {

    var mode = 0//0:我发布的  1:我参加的

    /**
     * Sent to the server as the "type" parameter and also passed to the adapter.
     */
    var status = 0

    companion object {
        /**
         * Both values go into the arguments Bundle rather than fields, so initView can read them
         * back from there.
         */
        fun newInstance(mode: Int = 0, status: Int = 0): ActiveListFragment {
            val fragment = ActiveListFragment()
            val bundle = Bundle()
            bundle.putInt("mode", mode)
            bundle.putInt("status", status)
            fragment.arguments = bundle
            return fragment
        }
    }



    override fun initView() {

        // Falls back to 0 when there are no arguments.
        mode = arguments?.getInt("mode", 0) ?: 0
        status = arguments?.getInt("status", 0) ?: 0

        // A mode matching neither constant leaves url unchanged.
        when (mode) {
            ActiveAdapter.MODE_MANAGER -> url = "my-published-activity-list"
            ActiveAdapter.MODE_JOINED -> url = "my-join-activity-list"
        }

        setTitle("活动列表")

        paramMap["type"] = status.toString()
        // The non-null assertion throws if no user is stored in the application.
        paramMap["access_token"] = MyApplication.instance.user!!.access_token


        cancelDialog = OkCancelDialog(mContext)
        cancelDialog.setInfo("确认要取消该活动吗？")
        cancelDialog.setTitle("提示")

        mAdapter = ActiveAdapter(mContext, listDatas,mode,status)

        mAdapter.onCancelClickListener = (object : ActiveAdapter.OnCancelClickListener {
            override fun onCancelClick(position: Int) {
                // The shared dialog's OK listener is replaced on every cancel tap, so confirming
                // always cancels the most recently tapped row.
                cancelDialog.onOkClickListener = object : OkCancelDialog.OnOkClickListener {
                    override fun onOkClick() {
                        // listDatas is read at confirm time, using the position captured when the
                        // row was tapped.
                        cancelActive(listDatas[position].id)
                    }
                }
                cancelDialog.show()
            }
        })
        mAdapter.onEditClickListener = (object : ActiveAdapter.OnEditClickListener {
            override fun onEditClick(position: Int) {
                val bundle = Bundle()
                bundle.putSerializable("model", listDatas[position])
                ActivityUtils.openActivity(mContext, PushActiveActivity::class.java, bundle)
            }
        })
        mAdapter.onShowMapClickListener = (object : ActiveAdapter.OnShowMapClickListener {
            override fun onShowMapClick(position: Int) {
                download(listDatas[position].trajectory_file )
            }

        })
        mAdapter.onSignupManagerClickListener = (object : ActiveAdapter.OnSignupManagerClickListener {
            override fun onSignupManagerClick(position: Int) {
                val bundle = Bundle()
                bundle.putString("active_id", listDatas[position].id)
                bundle.putString("active_name", listDatas[position].name)
                ActivityUtils.openActivity(mContext, SignupManagerActivity::class.java, bundle)
            }
        })
        // Called last, after url, paramMap and mAdapter have been set up above.
        super.initView()
    }
    lateinit var cancelDialog: OkCancelDialog
    private fun gotoTrackActivity(file: File) {
        val intent = Intent(mContext, ActiveTrackActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.fromFile(file)
        startActivity(intent)
    }

    // Opens the cached GPX track, downloading it first if it is not on disk yet
    private fun download(url:String) {
        // The cache path is keyed only by the file name taken from the URL, so two tracks with the
        // same file name share one cached file.
        val path = (activity?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath) + "/KlubRun/GPXFile/" +TextUtils.getFileName(url)
        val file = File(path)
        if (file.exists()) {
            gotoTrackActivity(file)
            return
        }

        // The downloader is set up again on each request, before getImpl is used.
        FileDownloader.setup(mContext)
        FileDownloader.getImpl().create(url)
                .setPath(path)
                .setListener(object : FileDownloadListener() {
                    override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    }

                    override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    }

                    // Only a finished download opens the viewer, because every other callback is
                    // empty.
                    override fun completed(task: BaseDownloadTask) {
                        gotoTrackActivity(file)
                    }

                    override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    }

                    override fun error(task: BaseDownloadTask, e: Throwable) {
                    }

                    override fun warn(task: BaseDownloadTask) {
                    }

                    override fun connected(task: BaseDownloadTask, etag: String?, isContinue: Boolean, soFarBytes: Int, totalBytes: Int) {
                    }

                    override fun retry(task: BaseDownloadTask, ex: Throwable, retryingTimes: Int, soFarBytes: Int) {
                    }
                    override fun blockComplete(task: BaseDownloadTask) {
                    }
                })
                .start()
    }

    internal fun cancelActive(id: String) {
        Http.post {
            url = RiceHttpK.getUrl("cancel-activity")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "id" - id
            }
            onSuccess {
                // Only a result accepted by getResult resets paging to the first page and reloads,
                // so the cancelled activity's new state appears.
                if (RiceHttpK.getResult(mContext, it, url)) {
                    page = 1
                    initData()
                }
            }
            onFail {
                var msg = it.message
                // Messages containing "java" are logged and replaced by a generic text. A null
                // message is treated as empty for this check, and other messages are shown
                // unchanged.
                if ((it.message ?: "").contains("java")) {
                    Logger.e(msg ?: "")
                    msg = "未知错误"
                }
                ToastUtil.showShort(msg)
            }
        }
    }

    override fun getData(result: String): List<ActiveModel<CostModel>> {
        // When parsing yields null, or lists is null, an empty list is returned instead.
        return StringNullAdapter.gson.fromJson<ListsModel<ActiveModel<CostModel>>>(result)?.lists ?: mutableListOf()
    }
}
