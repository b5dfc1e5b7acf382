/*
 * Shows the sign-up screen for one event and one ticket tier, both received through the intent,
 * and submits the order to the server. getIntentData fills the lateinit model and ticket, and
 * initData reads both, so they must be set before initView runs. The number of required
 * certificates comes from cert_str. UploadVertActivity returns uploaded certificates under request
 * code 4677, and the submit button compares the two counts. signup posts the order and branches on
 * the response code to checkout, finish, re-login or profile completion.
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.model.ActiveModel
import com.belsara.klubrun.model.OrderNumberModel
import com.belsara.klubrun.model.TicketModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import kotlinx.android.synthetic.main.activity_sign_up.*
import java.nio.charset.Charset

class SignupActivity : BaseActivity() {

    /**
     * Event data received through the intent; every screen field and the request parameters read
     * it.
     */
    lateinit var model: ActiveModel<TicketModel>
    lateinit var ticket: TicketModel
    /**
     * Certificate strings from the latest upload result; when non-empty they are joined and sent
     * as cert_image.
     */
    var listCert: MutableList<String> = mutableListOf()
    /**
     * Number of certificates the event requires; it stays 0 when cert_str is empty, so submit goes
     * straight to signup.
     */
    var size = 0

    override fun initView() {
        initData()
    }

    private fun initData() {
        GlideLoadUtils.getInstance().glideLoad(mContext, TextUtils.getImgUrl(RiceHttpK.base_url, model.image), img)
        textName.text = model.name
        textAddressTime.text = "地点：${model.address}\n时间：${model.start_at}"
        textTotalTag.text = "${ticket.name}："
        // Captains (is_captain == 1) are shown price1 instead of price.
        if (model.is_captain == 1) {
            textTotal.text = "${mContext.resources.getString(R.string.CNY)}${ticket.price1}"
        } else {
            textTotal.text = "${mContext.resources.getString(R.string.CNY)}${ticket.price}"
        }
        // For example, a cert_str that converts to three entries sets size to 3, shows the frame
        // and reads "待上传3张证书".
        if (TextUtils.isNotEmpty(model.cert_str)) {
            val list = TextUtils.strToList(model.cert_str)
            size = list.size
            frameVert.visibility = View.VISIBLE
            TextVert.text = "待上传${size}张证书"
        } else {
            frameVert.visibility = View.GONE
        }

        frameVert.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("need", model.cert_str)
            // Request code 4677 must match the check in onActivityResult, or uploaded certificates
            // are never recorded.
            ActivityUtils.openActivity(mContext, UploadVertActivity::class.java, bundle, 4677)
        }
        textSubmit.setOnClickListener {
            // With size 3 and two uploads returned, remaining is 1 and the toast blocks
            // submission; once remaining is 0 or less, signup runs.
            val remaining = size - listCert.size
            if (remaining > 0) {
                ToastUtil.showShort("待上传${remaining}张证书")
            } else {
                signup()
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4677) {
            val list = data?.extras?.getStringArrayList("list")
            // A null or empty result leaves the earlier list and label unchanged.
            if (list != null && !list.isEmpty()) {
                // Each upload result replaces the earlier one.
                listCert.clear()
                listCert.addAll(list)
                val remaining = size - listCert.size
                if (remaining > 0) {
                    TextVert.text = "待上传${remaining}张证书"
                } else {
                    TextVert.text = "已上传完成"
                }
            }
        }
    }

    private fun signup() {
        Http.post {
            url = RiceHttpK.getUrl("submit-activity-order")
            params {
                val user = MyApplication.instance.user
                "access_token" - user!!.access_token
                "activity_id" - model.id
                "price_info_item" - ticket.name
                if (listCert.isNotEmpty()) {
                    val str = TextUtils.listToStr(listCert)
                    "cert_image" - str
                }
            }
            onSuccess { bytes ->
                val context = mContext
                // The context is checked as an AppCompatActivity or a Fragment so the NO_DATA
                // branch can use startActivityForResult with 4672; otherwise it falls back to a
                // plain startActivity.
                val target: Any = context
                var activity: AppCompatActivity? = null
                if (target is AppCompatActivity) {
                    activity = target
                } else if (target is Fragment) {
                    activity = target.activity as AppCompatActivity
                }
                // The response bytes are decoded with the platform default charset.
                val json = String(bytes, Charset.defaultCharset())
                val result = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                var order: OrderNumberModel? = null
                when (result.code) {
                    // order stays null for every non-zero code, so the order handling below runs
                    // only on success.
                    RiceHttpK.SUCCESS -> order = StringNullAdapter.gson.fromJson<OrderNumberModel>(result.data)
                    // session expired: back to the launcher to log in again
                    RiceHttpK.NO_TOKEN -> {
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        // The launcher is started only when it is not already the top activity, so
                        // repeated expired-token responses do not stack launchers.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    // profile incomplete: ask the user to fill it in first
                    RiceHttpK.NO_DATA -> {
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
                if (order != null) {
                    // RESULT_OK is set for both paid and free orders, before the screen finishes.
                    setResult(RESULT_OK)
                    // A positive price opens checkout with the order number and price passed as
                    // strings; otherwise the sign-up is free and only awaits review.
                    if (order.price > 0) {
                        val bundle = Bundle()
                        bundle.putString("type", "join_active")
                        bundle.putString("orderNumber", order.order_number)
                        bundle.putString("price", "${order.price}")
                        bundle.putString("name", model.name)
                        ActivityUtils.openActivity(mContext, CheckoutActivity::class.java, bundle)
                        finish()
                    } else {
                        ToastUtil.showShort("报名成功，等待审核")
                        finish()
                    }
                }
            }
            onFail { error ->
                var toastMsg = error.message
                val str = error.message ?: ""
                // Messages containing "java", such as exception class names, are logged and shown
                // as a generic error instead.
                if (str.contains("java")) {
                    Logger.e(toastMsg ?: "")
                    toastMsg = "未知错误"
                }
                ToastUtil.showShort(toastMsg)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_sign_up

    override fun getIntentData() {
        try {
            // Missing extras or a wrong type make the cast throw. The catch then finishes the
            // screen, leaving model and ticket unset.
            model = intent.extras?.getSerializable("model") as ActiveModel<TicketModel>
            ticket = intent.extras?.getSerializable("priceModel") as TicketModel
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.showShort("数据异常，请重试")
            finish()
        }
    }

    /**
     * Nothing is held here that needs releasing.
     */
    override fun clear() {

    }
}
