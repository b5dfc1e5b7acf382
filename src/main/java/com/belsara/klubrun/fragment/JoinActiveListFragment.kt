/*
 * Lists the activities the logged-in user has joined, filtered by a status read from the fragment
 * arguments, and lets each row open its track on a map. initView sets the endpoint and request
 * parameters, builds the cancel dialog and adapter, then hands control to the base class. getData
 * turns each raw server response into list items. A row's map button calls download, which opens
 * ActiveTrackActivity on a local track file, fetching that file with FileDownloader first when it
 * is not already on disk.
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
import com.belsara.klubrun.BaseDataFragment
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.activity.ActiveTrackActivity
import com.belsara.klubrun.adapter.JoinActiveAdapter
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.model.CostModel
import com.belsara.klubrun.model.JoinActiveModel
import com.belsara.klubrun.model.ListsModel
import com.belsara.tool.TextUtils
import java.io.File

class JoinActiveListFragment : BaseDataFragment<JoinActiveModel<CostModel>, JoinActiveAdapter>() {
    lateinit var cancelDialog: OkCancelDialog
    var status = 0
    override fun initView() {
        // A missing argument or missing key gives 0, and that value is also sent to the server as
        // the type parameter.
        status = if (arguments != null)
            arguments!!.getInt("status", 0)
        else
            0
        url = "my-join-activity-list"
        setTitle("活动列表")
        paramMap["type"] = "$status"
        // Needs a logged-in user: user!! throws if there is none.
        paramMap["access_token"] = MyApplication.instance.user!!.access_token
        cancelDialog = OkCancelDialog(mContext)
        cancelDialog.setInfo("确认要取消该活动吗？")
        cancelDialog.setTitle("提示")
        // The adapter shares listDatas, so a position from the map callback indexes the same row
        // the user tapped.
        mAdapter = JoinActiveAdapter(mContext, listDatas, status)
        mAdapter.onShowMapClickListener = (object : JoinActiveAdapter.OnShowMapClickListener {
            override fun onShowMapClick(position: Int) {
                download(listDatas[position].activity.trajectory_file)
            }
        })
        super.initView()
    }

    private fun gotoTrackActivity(file: File) {
        val intent = Intent(mContext, ActiveTrackActivity::class.java)
        intent.data = Uri.fromFile(file)
        startActivity(intent)
    }

    private fun download(url: String) {
        // The file name comes from TextUtils.getFileName(url), so two URLs for which it returns
        // the same name share one cached file.
        val filePath =
            "${activity?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath}/KlubRun/GPXFile/" + TextUtils.getFileName(
                url
            )
        val file = File(filePath)
        // An existing file counts as already downloaded and is opened with no network request.
        if (file.exists()) {
            gotoTrackActivity(file)
            return
        }
        FileDownloader.setup(mContext)
        // The task writes to filePath, the same path that file points to, which is why completed
        // can open file directly.
        FileDownloader.getImpl().create(url).setPath(filePath).setListener(object : FileDownloadListener() {
            override fun warn(task: BaseDownloadTask) {
            }

            override fun completed(task: BaseDownloadTask) {
                // A screen left before the download finished opens nothing.
                if (isAdded) gotoTrackActivity(file)
            }

            override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
            }

            override fun error(task: BaseDownloadTask, e: Throwable) {
            }

            override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
            }

            override fun connected(
                task: BaseDownloadTask,
                etag: String?,
                isContinue: Boolean,
                soFarBytes: Int,
                totalBytes: Int
            ) {
            }

            override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
            }

            override fun blockComplete(task: BaseDownloadTask) {
            }

            override fun retry(task: BaseDownloadTask, ex: Throwable, retryingTimes: Int, soFarBytes: Int) {
            }
        }).start()
    }

    /**
     * A null parse result or a null lists field yields an empty list rather than a null.
     */
    override fun getData(result: String): List<JoinActiveModel<CostModel>> {
        val model = StringNullAdapter.gson.fromJson<ListsModel<JoinActiveModel<CostModel>>>(result)
        return model?.lists ?: arrayListOf()
    }


    companion object {
        /**
         * @return A new instance of fragment JoinActiveListFragment.
         */
        fun newInstance(status: Int = 0) =
            JoinActiveListFragment().apply {
                arguments = Bundle().apply {
                    putInt("status", status)
                }
            }
    }

}
