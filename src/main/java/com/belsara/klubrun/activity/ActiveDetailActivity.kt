/*
 * Loads one event's details by id, shows them, and lets the user pick a ticket to sign up, share
 * the event, or open its track file. getIntentData takes the id from a deep link or an "id" extra,
 * and it must be set before initView calls initActive to post it. On a SUCCESS reply, onSuccess
 * stores the parsed event in model and calls initData, which binds the views and builds the ticket
 * and share dialogs. Choosing a ticket opens SignupActivity for a result, and a successful result
 * closes this screen. Tapping the track frame downloads the trajectory file if needed, then hands
 * it to ActiveTrackActivity.
 */
package com.belsara.klubrun.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.dialog.TLoadingDialog
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.dialog.ShareDialog
import com.belsara.klubrun.dialog.TicketDialog
import com.belsara.klubrun.model.ActiveModel
import com.belsara.klubrun.model.TicketModel
import com.belsara.klubrun.resultmodel.ModelModel
import com.belsara.klubrun.utils.ShareUtils
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import com.belsara.view.RiceToolbar

import java.io.File
import java.nio.charset.Charset

class ActiveDetailActivity : BaseActivity() {

    /**
     * Both dialogs are only assigned inside initData after a successful fetch, so code that can
     * run earlier, such as onResume, must check isInitialized before touching them.
     */
    lateinit var ticketDialog: TicketDialog
    lateinit var shareDialog: ShareDialog

    /**
     * Stays null until the detail request succeeds; initData does nothing while it is null.
     */
    var model: ActiveModel<TicketModel>? = null
    /**
     * Copy of the event's price_info; initData clears it before refilling, so repeated loads don't
     * duplicate tickets.
     */
    var listTicket = mutableListOf<TicketModel>()
    lateinit var loadingDialog: TLoadingDialog

    /**
     * Event id posted to the detail endpoint; stays empty when getIntentData finds none.
     */
    var id = ""
    var price_info_item = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_active_detail
    }

    override fun initView() {
        loadingDialog = TLoadingDialog(mContext, false)

        // When getIntentData has already called finish() because no user is logged in, this check
        // keeps initActive from running, since it dereferences the user with !!.
        if (!isFinishing) initActive()
    }

    override fun onResume() {
        super.onResume()
        // Hides the ticket picker on return, for example from SignupActivity.
        if (::ticketDialog.isInitialized) {
            ticketDialog.dismiss()
        }
    }

    /**
     * 4676 is the request code passed by ticketDialog's OK handler when it opens SignupActivity,
     * so only that screen's result can close this one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Close once the sign-up screen reports success
        if (requestCode == 4676 && resultCode == RESULT_OK) {
            finish()
        }
    }

    override fun clear() {
    }

    /**
     * Rebuilds the screen from model each time it runs, creating new dialogs and replacing every
     * click listener, so calling it again after a reload leaves no stale handlers.
     */
    internal fun initData() {
        if (model != null) {
            findViewById<TextView>(R.id.textActiveTitle).text = model?.name
            findViewById<TextView>(R.id.textPrice).text = model?.price_str
            findViewById<TextView>(R.id.textPushStartTime).text = model?.join_start_at
            findViewById<TextView>(R.id.textPushEndTime).text = model?.join_end_at
            findViewById<TextView>(R.id.textStartTime).text = model?.start_at
            findViewById<TextView>(R.id.textEndTime).text = model?.end_at
            findViewById<TextView>(R.id.textLocation).text = model?.address

            // The track frame is visible only when trajectory_file is non-empty; the click handler
            // rechecks, because it reads model at click time rather than at bind time.
            if (TextUtils.isNotEmpty(model?.trajectory_file)) {
                findViewById<FrameLayout>(R.id.frameShowTrack).visibility = View.VISIBLE
            } else {
                findViewById<FrameLayout>(R.id.frameShowTrack).visibility = View.GONE
            }

            findViewById<FrameLayout>(R.id.frameShowTrack).setOnClickListener {

                val filename = model?.trajectory_file ?: ""

                if (TextUtils.isEmpty(filename)) {
                    return@setOnClickListener
                }

                // The trajectory_file value itself is used as the download URL.
                download(filename)

            }

            // Relative image paths are resolved against RiceHttpK.base_url through
            // TextUtils.getImgUrl.
            GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, model?.image), findViewById<ImageView>(R.id.imgTop))

            findViewById<TextView>(R.id.textSponsorDetail).text = "${model?.sponsor_name}\n${model?.sponsor_intro}"
            GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, model?.sponsor_intro_image), findViewById<ImageView>(R.id.imgSponsor))

            // The sponsor divider and heading are hidden only when both the intro text and intro
            // image are empty; an image without text keeps them visible.
            if (TextUtils.isEmpty(model?.sponsor_intro) && TextUtils.isEmpty(model?.sponsor_intro_image)) {
                findViewById<View>(R.id.view2).visibility = View.GONE
                findViewById<TextView>(R.id.textView4).visibility = View.GONE
            } else {
                findViewById<View>(R.id.view2).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textView4).visibility = View.VISIBLE
            }


            findViewById<TextView>(R.id.textDetail).text = model?.detail
            GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, model?.detail_image), findViewById<ImageView>(R.id.imgDetail))

            listTicket.clear()
            listTicket.addAll(model?.price_info ?: mutableListOf<TicketModel>())

            // Only is_captain == 1 yields true; any other value, including null, passes false.
            ticketDialog = TicketDialog(mContext, model?.is_captain == 1)

            ticketDialog.onOkClickListener = (object : TicketDialog.OnOkClickListener {
                override fun onOkClick(model: TicketModel) {
                    val bundle = Bundle()
                    bundle.putSerializable("model", this@ActiveDetailActivity.model)
                    bundle.putSerializable("priceModel", model)
                    ActivityUtils.openActivity(mContext, SignupActivity::class.java, bundle, 4676)
                }
            })

            // A status matching none of these constants leaves the button text unchanged.
            when (model?.status) {
                ActiveModel.status_报名未开始 -> findViewById<TextView>(R.id.textSubmit).text = "报名未开始"
                ActiveModel.status_报名中 -> findViewById<TextView>(R.id.textSubmit).text = "一键报名"
                ActiveModel.status_报名结束 -> findViewById<TextView>(R.id.textSubmit).text = "报名结束"
                ActiveModel.status_进行中 -> findViewById<TextView>(R.id.textSubmit).text = "进行中"
                ActiveModel.status_已结束 -> findViewById<TextView>(R.id.textSubmit).text = "已结束"
            }

            // Only status_报名中 gets a working click that opens ticketDialog plus the redea
            // background; every other status gets an empty listener, no click sound and backBlack.
            if (model?.status == ActiveModel.status_报名中) {
                findViewById<TextView>(R.id.textSubmit).isSoundEffectsEnabled = true
                findViewById<TextView>(R.id.textSubmit).setOnClickListener {
                    ticketDialog.show()
                }
                findViewById<TextView>(R.id.textSubmit).setBackgroundColor(mContext.resources.getColor(R.color.redea))
            } else {
                findViewById<TextView>(R.id.textSubmit).isSoundEffectsEnabled = false
                findViewById<TextView>(R.id.textSubmit).setOnClickListener {

                }
                findViewById<TextView>(R.id.textSubmit).setBackgroundColor(mContext.resources.getColor(R.color.backBlack))
            }

            // The dialog gets the same listTicket instance that was just refilled.
            ticketDialog.setList(listTicket)


            shareDialog = ShareDialog(mContext)
            shareDialog.onOkClickListener = (object : ShareDialog.OnOkClickListener {
                override fun onOkClick(target: Int) {
                    // The share target chosen in ShareDialog is forwarded with the event name,
                    // detail, share_url and detail_image.
                    ShareUtils.doShare(this@ActiveDetailActivity, model?.name, model?.detail, model?.share_url, model?.detail_image, target)
                }
            })
            // The toolbar's share action is wired only here, after a successful load.
            findViewById<RiceToolbar>(R.id.toolbar).setOnOkClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    shareDialog.show()
                }
            })
        }
    }


    /**
     * Posts id to the detail endpoint. MyApplication.instance.user must be set before this runs,
     * because of the !!.
     */
    private fun initActive() {
        Http.post {
            url = RiceHttpK.getUrl("activity-detail")

            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "id" - id
            }

            onSuccess {
                // Finds the hosting AppCompatActivity, either mContext itself or a Fragment's
                // activity; when neither matches, activity stays null and the NO_DATA branch falls
                // back to a plain startActivity.
                val context: Context = mContext
                var activity: AppCompatActivity? = null
                if (context is AppCompatActivity) {
                    activity = context
                } else if ((context as Any) is Fragment) {
                    activity = ((context as Any) as Fragment).activity as AppCompatActivity
                }
                // The body is decoded with the platform default charset, then PublicModel.forjson
                // exposes its code, message and data.
                val s = String(it, Charset.defaultCharset())
                val data = PublicModel.forjson(s)
                Logger.d(url)
                Logger.json(s)
                // Only SUCCESS produces a non-null result; every other code shows a toast, may
                // navigate, and yields null so initData is skipped.
                val result: ModelModel<ActiveModel<TicketModel>>? = when (data.code) {
                    RiceHttpK.SUCCESS -> {
                        // data.data is parsed by StringNullAdapter.gson into a ModelModel wrapper
                        // whose model field holds the event.
                        StringNullAdapter.gson.fromJson(data.data)
                    }
                    RiceHttpK.NO_TOKEN -> {
                        // Session is no longer valid: back to the launcher
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intentLogin = Intent(MyApplication.instance, LauncherActivity::class.java)
                        // Starting from the application context needs NEW_TASK; CLEAR_TASK removes
                        // the existing activities so the launcher becomes the root.
                        intentLogin.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intentLogin.putExtras(bundle)
                        // A substring match on the top activity's name avoids stacking a second
                        // launcher when one is already in front.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intentLogin)
                        }
                        null
                    }
                    RiceHttpK.NO_DATA -> {
                        // Profile incomplete: open the sign-up info screen
                        ToastUtil.showLong("请先完善资料")
                        val intentInfo = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                // Started with request code 4672, which this activity's
                                // onActivityResult ignores.
                                activity.startActivityForResult(intentInfo, 4672)
                            } else {
                                context.startActivity(intentInfo)
                            }
                        }
                        null
                    }
                    else -> {
                        ToastUtil.showShort(data.message)
                        null
                    }
                }

                if (result != null) {
                    // The new event replaces any earlier one before the views are rebound.
                    model = result.model
                    initData()
                }
            }

            onFail {
                var mess = it.message

                // Messages containing "java", such as exception class names, are logged and
                // replaced by a generic toast; any other message is shown as it is.
                if ((it.message ?: "").contains("java")) {
                    Logger.e(mess ?: "")
                    mess = "未知错误"
                }
                ToastUtil.showShort(mess)
            }
        }
    }

    override fun getIntentData() {
        if (intent.data != null) {
            if (intent.data?.query != null && TextUtils.isNotEmpty(intent.data?.query)) {
                val uri = intent.data
                if (uri != null) {
                    if (uri.scheme == "klubrunforhtml" && uri.host == "klubrunactive") {
                        if (TextUtils.isNotEmpty(uri.getQueryParameter("id"))) {
                            id = uri.getQueryParameter("id") ?: ""
                        }
                        val deviceToken = MyApplication.instance.deviceToken
                        // Deep-link entry also requires a logged-in user and a non-empty
                        // deviceToken; otherwise the session is cleared, the launcher is started
                        // with toMain and this screen finishes.
                        if (MyApplication.instance.user == null || TextUtils.isEmpty(deviceToken)) {
                            ToastUtil.showShort("请先登录")
                            MyApplication.instance.clear()
                            val intentLogin = Intent(MyApplication.instance, LauncherActivity::class.java)
                            intentLogin.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            val bundle = Bundle()
                            bundle.putBoolean("toMain", true)
                            intentLogin.putExtras(bundle)
                            if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                                MyApplication.instance.startActivity(intentLogin)
                            }
                            finish()
                        }
                    }
                } else {
                    id = intent.extras?.getString("id", "") ?: ""
                }
            }
        } else {
            id = intent.extras?.getString("id", "") ?: ""
        }
    }

    private fun gotoTrackActivity(file: File) {
        val intent = Intent(mContext, ActiveTrackActivity::class.java)
        intent.data = Uri.fromFile(file)
        startActivity(intent)
    }

    /**
     * Target path is the app's external Downloads directory plus KlubRun/GPXFile/ and the file
     * name taken from the URL; a file already at that path is opened without downloading again.
     */
    private fun download(url: String) {
        var path: String = "${getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath}/KlubRun/GPXFile/${TextUtils.getFileName(url)}"

        var file: File = File(path)

        if (file.exists()) {
            gotoTrackActivity(file)
            return
        }

        // FileDownloader is set up on every download, before getImpl is used.
        FileDownloader.setup(mContext)

        FileDownloader.getImpl().create(url)
            .setPath(path)
            .setListener(object : FileDownloadListener() {
                override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                }

                override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                }

                // Only completion leads to the track screen, using the file at the path passed to
                // setPath; the other callbacks do nothing.
                override fun completed(task: BaseDownloadTask) {
                    gotoTrackActivity(file)
                }

                override fun blockComplete(task: BaseDownloadTask) {
                }

                override fun connected(task: BaseDownloadTask, etag: String?, isContinue: Boolean, soFarBytes: Int, totalBytes: Int) {
                }

                override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                }

                override fun error(task: BaseDownloadTask, e: Throwable) {
                }

                override fun retry(task: BaseDownloadTask, ex: Throwable, retryingTimes: Int, soFarBytes: Int) {
                }

                override fun warn(task: BaseDownloadTask) {
                }
            }).start()
    }
}
