/*
 * Runs the checkout screen for an order: it shows the price and a description, lets the user pick
 * Alipay or WeChat Pay, and then starts that payment. The order type, number, name and price come
 * from the intent and decide which server endpoint is called, what text is shown and where the
 * user goes after a successful Alipay payment. Tapping the pay button posts the access token and
 * order number to the server. On success, the WeChat branch sends a PayReq through the registered
 * IWXAPI. The Alipay branch runs PayTask on a worker thread and posts its result back to mHandler.
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.dialog.RLoadingDialog
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.PayFuncationAdapter
import com.belsara.klubrun.alipay.PayResult
import com.belsara.klubrun.model.AliPayModel
import com.belsara.klubrun.model.TextImageModel
import com.belsara.klubrun.model.WXPayInfoModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.ToastUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.nio.charset.Charset

/**
 * 收银台
 */
class CheckoutActivity : BaseActivity() {
    /**
     * Payment options in fixed order: index 0 is Alipay and index 1 is WeChat. The pay button maps
     * the checked position to a request by this same order, so reordering the list changes which
     * payment runs.
     */
    var listFuns: MutableList<TextImageModel> = arrayListOf<TextImageModel>()
    lateinit var payFuncationAdapter: PayFuncationAdapter
    /**
     * Expected values are "join_team", "renew", "join_active" and "deposit". Any other value
     * matches no branch, so no endpoint is chosen, no info text is set and no page is opened after
     * payment.
     */
    var type: String = ""
    /**
     * Sent to the server as order_number in both payment requests.
     */
    var orderNumber: String = ""
    var name: String = ""
    var price: String = ""
    /**
     * Shown in onStart and dismissed in onFinish of each request. It is created in initView, so no
     * request may start before initView has run.
     */
    lateinit var loadingDialog: RLoadingDialog

    /**
     * Created and registered in initView. WeChat payment requests are sent through it.
     */
    private lateinit var api: IWXAPI

    //支付宝支付结果的消息标识
    val SDK_PAY_FLAG = 1
    /**
     * Receives the Alipay result posted from the payment thread. A no-argument Handler binds to
     * the looper of the thread that constructs the activity.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {

            // Only messages tagged SDK_PAY_FLAG are handled; anything else is ignored.
            if (msg.what == SDK_PAY_FLAG) {
                // obj holds the map returned by payV2, so this unchecked cast depends on the
                // message being sent only from the Alipay runnable below.
                val map = msg.obj as Map<String, String>
                val result = PayResult(map)
                Log.d("支付宝支付回调", result.result)

                // "9000" is treated as paid and "8000" only shows a pending toast. Any other
                // status does nothing, so the user stays on this screen and can pay again.
                when (result.resultStatus) {
                    "9000" -> {
                        ToastUtil.showShort("支付成功")
                        // Reloads the user from the server so membership or balance changes show
                        // after payment.
                        MyApplication.instance.getUserInfoFromWeb()

                        this@CheckoutActivity.runOnUiThread(object : Runnable {
                            override fun run() {
                                // join_team opens MainActivity with index 0, and renew or deposit
                                // open it with index 2. join_active opens nothing and only closes
                                // this screen.
                                when (type) {
                                    "join_team" -> {
                                        val bun = Bundle()
                                        bun.putInt("index", 0)
                                        ActivityUtils.openActivity(getMContext(), MainActivity::class.java, bun)
                                    }
                                    "renew", "deposit" -> {
                                        val bun = Bundle()
                                        bun.putInt("index", 2)
                                        ActivityUtils.openActivity(getMContext(), MainActivity::class.java, bun)
                                    }
                                }

                                finish()
                                // Zero animations make the closing of the checkout screen instant.
                                overridePendingTransition(0, 0)
                            }

                        })
                    }
                    "8000" -> {
                        ToastUtil.showShort("支付结果确认中")
                    }
                }

            }
        }
    }

    /**
     * Sets up the WeChat API, the loading dialog, the option list, the pay button, the price text
     * and the description. It reads price and type, so getIntentData must have filled them before
     * this runs.
     */
    override fun initView() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api.registerApp("YOUR_WECHAT_APP_ID")

        loadingDialog = RLoadingDialog(getMContext(), false)

        findViewById<RecyclerView>(R.id.recyclerFun).layoutManager = LinearLayoutManager(getMContext())
        // Adds the two options only when the list is empty, so running initView again does not
        // duplicate them.
        if (listFuns.isEmpty()) {
            listFuns.add(TextImageModel("支付宝支付", R.drawable.img_ali_pay))
            listFuns.add(TextImageModel("微信支付", R.drawable.img_wechat_pay))
        }
        payFuncationAdapter = PayFuncationAdapter(getMContext(), listFuns)
        payFuncationAdapter.setOnItemClickListener { adapter, view, position ->
            for (item in listFuns){
                // Marks only the tapped row as checked and clears all others, giving single-choice
                // behavior that getCheckedPosition later reads.
                item.isChecked = position == listFuns.indexOf(item)
            }
            payFuncationAdapter.notifyDataSetChanged()
        }
        findViewById<RecyclerView>(R.id.recyclerFun).adapter = payFuncationAdapter

        findViewById<TextView>(R.id.textPay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A negative position means nothing is checked, so the user is asked to choose a
                // method first.
                if (payFuncationAdapter.getCheckedPosition() < 0) {
                    ToastUtil.showShort("请选择支付方式")
                    return
                }
                when (payFuncationAdapter.getCheckedPosition()) {
                    0 -> {
                        getAliPayInfo()
                    }
                    1 -> {
                        getWXPayInfo()

                    }

                }
            }

        })

        // The CNY string resource is prefixed to the raw price extra, so price "30" shows that
        // prefix followed by 30.
        findViewById<TextView>(R.id.textPrice).text = getMContext().resources.getString(R.string.CNY) + price

        initType()
    }

    /**
     * Builds the description from type and name, e.g. join_team with name "Alpha" gives
     * 加入战队"Alpha"的会费. An unmatched type leaves the layout's text unchanged.
     */
    private fun initType() {
        when (type) {
            "join_team" -> {
                findViewById<TextView>(R.id.textInfo).text = "加入战队" + "\"" + name + "\"" + "的会费"
            }
            "renew" -> {
                findViewById<TextView>(R.id.textInfo).text = "续费战队会员"
            }

            "join_active" -> {
                findViewById<TextView>(R.id.textInfo).text = "参加活动" + "\"" + name + "\"" + "的报名费"
            }

            "deposit" -> {
                findViewById<TextView>(R.id.textInfo).text = "申请物料的押金"
            }
        }

    }

    //获取微信支付信息
    private fun getWXPayInfo() {
        // Asks the server for WeChat prepay data for this order, then hands the signed request to
        // the WeChat app. Unlike Alipay, its result is not routed through mHandler.
        Http.post {
            // join_team and renew share the member endpoint; join_active and deposit each have
            // their own.
            when (type) {
                "join_team", "renew" -> {
                    url = RiceHttpK.getUrl("member-wx-pay-order")
                }
                "join_active" -> {
                    url = RiceHttpK.getUrl("wx-pay-order")

                }
                "deposit" -> {
                    url = RiceHttpK.getUrl("matter-wx-pay-order")

                }
            }

            params {
                // The non-null assertion throws if no user is stored, so checkout requires a
                // logged-in user.
                val user = MyApplication.instance.user!!
                "access_token" - user.access_token
                "order_number" - orderNumber
            }

            onStart {
                loadingDialog.show()
                /*表单提交开始之前执行*/
            }
            onFinish {
                /*表单提交完成之后执行*/
                loadingDialog.dismiss()

            }
            onSuccess { byts ->
                val context = getMContext()
                var model: WXPayInfoModel? = null
                var activity: AppCompatActivity? = null
                // Resolves an activity from the context only so the NO_DATA branch can use
                // startActivityForResult; otherwise it falls back to startActivity.
                if (context is AppCompatActivity) {
                    activity = context
                } else if ((context as Any) is Fragment) {
                    activity = ((context as Any) as Fragment).activity as AppCompatActivity
                }
                // Decodes the response bytes with the platform default charset before parsing the
                // common wrapper.
                val str = String(byts, Charset.defaultCharset())
                val data = PublicModel.forjson(str)
                Logger.d(url)
                Logger.json(str)
                // model is filled only on SUCCESS, so every other code shows its message or
                // redirect and skips the payment request below.
                when (data.code) {
                    RiceHttpK.SUCCESS -> {
                        model = StringNullAdapter.gson.fromJson<WXPayInfoModel>(data.data)
                    }
                    RiceHttpK.NO_TOKEN -> {
                        //登录失效，清除用户信息后回到启动页
                        ToastUtil.showShort("请先登录")
                        // Clears the stored user, then starts LauncherActivity in a fresh task
                        // with toMain set. The top-activity check stops a second launcher from
                        // being stacked.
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
                    RiceHttpK.NO_DATA -> {
                        //资料不完整，跳转完善资料页
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        // Opens the profile page only if it is not already on top, with request
                        // code 4672 when an activity is available.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (activity != null) {
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                    else -> {
                        ToastUtil.showShort(data.message)
                    }
                }
                if (model != null) {
                    val req = PayReq()
                    req.appId = model.appid
                    req.partnerId = model.partnerid
                    req.prepayId = model.prepayid
                    req.nonceStr = model.noncestr
                    req.timeStamp = model.timestamp
                    // The package value is fixed, while every other field, including the
                    // signature, is copied from the server response.
                    req.packageValue = "Sign=WXPay"
                    req.sign = model.sign
                    // Carries the order type along with the WeChat request.
                    req.extData = type
                    // Hands the request to the WeChat app; this method does not wait for the
                    // payment outcome.
                    api.sendReq(req)
                }
            }
            onFail { e ->
                /*表单提交错误时执行*/
                var message = e.message
                // Messages containing "java", such as exception class names, are logged and
                // replaced by a generic text; any other message is shown as-is.
                if ((e.message ?: "").contains("java")) {
                    Logger.e(e.message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }

    //获取支付宝支付信息
    private fun getAliPayInfo() {
        // Mirrors getWXPayInfo with Alipay endpoints. On success it launches the Alipay SDK
        // instead of WeChat.
        Http.post {

            when (type) {
                "join_team", "renew" -> {
                    url = RiceHttpK.getUrl("member-ali-pay-order")
                }
                "join_active" -> {
                    url = RiceHttpK.getUrl("ali-pay-order")

                }
                "deposit" -> {
                    url = RiceHttpK.getUrl("matter-ali-pay-order")

                }
            }

            params {
                val user = MyApplication.instance.user!!
                "access_token" - user.access_token
                "order_number" - orderNumber
            }

            onStart {
                loadingDialog.show()
                /*表单提交开始之前执行*/
            }
            onFinish {
                /*表单提交完成之后执行*/
                loadingDialog.dismiss()

            }
            onSuccess { byts ->
                val context = getMContext()
                var resultModel: AliPayModel? = null
                var activity: AppCompatActivity? = null
                if (context is AppCompatActivity) {
                    activity = context
                } else if ((context as Any) is Fragment) {
                    activity = ((context as Any) as Fragment).activity as AppCompatActivity
                }
                val str = String(byts, Charset.defaultCharset())
                val data = PublicModel.forjson(str)
                Logger.d(url)
                Logger.json(str)
                when (data.code) {
                    RiceHttpK.SUCCESS -> {
                        resultModel = StringNullAdapter.gson.fromJson<AliPayModel>(data.data)
                    }
                    RiceHttpK.NO_TOKEN -> {
                        //登录失效，清除用户信息后回到启动页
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
                    RiceHttpK.NO_DATA -> {
                        //资料不完整，跳转完善资料页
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
                    else -> {
                        ToastUtil.showShort(data.message)
                    }
                }
                // Copies the var into a val so the runnable can capture a stable non-null
                // reference.
                val model = resultModel
                if (model != null) {
                    /**
                     * 支付宝支付业务
                     */
                    val payRunnable = object : Runnable {
                        // payV2 blocks until the user finishes in the Alipay UI, so it runs on its
                        // own thread rather than the main thread.
                        override fun run() {
                            val alipay = PayTask(this@CheckoutActivity);

                            Logger.d(model.alipayPaydata)

                            val result = alipay.payV2(model.alipayPaydata, true);
                            // Wraps the result map with SDK_PAY_FLAG so handleMessage picks it up
                            // on the handler's thread.
                            val msg = Message()
                            msg.what = SDK_PAY_FLAG
                            msg.obj = result
                            mHandler.sendMessage(msg)
                        }

                    }

                    val payThread = Thread(payRunnable)
                    payThread.start();
                }
            }
            onFail { e ->
                /*表单提交错误时执行*/
                var message = e.message
                if ((e.message ?: "").contains("java")) {
                    Logger.e(e.message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }

    /**
     * Each extra defaults to an empty string when it is missing or when the intent has no extras.
     */
    override fun getIntentData() {
        type = intent.extras?.getString("type", "") ?: ""
        orderNumber = intent.extras?.getString("orderNumber", "") ?: ""
        name = intent.extras?.getString("name", "") ?: ""
        price = intent.extras?.getString("price", "") ?: ""
    }

    /**
     * Nothing to release here.
     */
    override fun clear() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_checkout
    }

}
