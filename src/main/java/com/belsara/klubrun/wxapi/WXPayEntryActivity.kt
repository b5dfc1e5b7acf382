/*
 * Receives the result of a WeChat Pay request through the WeChat open SDK. onCreate and
 * onNewIntent both hand the launching intent to the IWXAPI, which calls back onResp. onResp reads
 * the pay type carried in the response's extData and shows a toast for success, failure or cancel.
 * On success it also refreshes the user info, opens MainActivity at a tab chosen by the pay type
 * and closes CheckoutActivity. For pay responses the activity then finishes itself with no
 * transition animation.
 */
package com.belsara.klubrun.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.orhanobut.logger.Logger
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.activity.CheckoutActivity
import com.belsara.klubrun.activity.MainActivity
import com.belsara.tool.ActivityUtils
import com.belsara.tool.ToastUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付回调页面
 */

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * 微信支付api
     */
    private var api: IWXAPI? = null

    /**
     * Pay type echoed back in PayResp.extData; while it stays empty, no navigation branch in
     * onResp matches.
     */
    private var payType = ""

    private val mContext: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")

        api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest callback intent before the SDK handles
        // it.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {

    }

    override fun onResp(resp: BaseResp) {
        Logger.d("errCode:" + resp.errCode)

        // extData is copied only when present, so a null leaves payType at its previous value,
        // which is empty on first use.
        if((resp as PayResp).extData != null)
            payType = resp.extData

        // Only pay commands are acted on; any other response type leaves the activity open.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    ToastUtil.showShort("支付成功")
                    MyApplication.getInstance().getUserInfoFromWeb()

                    // Join team opens MainActivity with index 0, renew and deposit with index 2;
                    // any other value opens nothing, but CheckoutActivity is still closed.
                    when (payType) {
                        TYPE_JOIN_TEAM -> {
                            val bundle = Bundle()
                            bundle.putInt("index", 0)
                            ActivityUtils.openActivity(mContext, MainActivity::class.java, bundle)
                        }

                        TYPE_RENEW, TYPE_DEPOSIT -> {
                            val bundle = Bundle()
                            bundle.putInt("index", 2)
                            ActivityUtils.openActivity(mContext, MainActivity::class.java, bundle)
                        }
                    }
                    MyApplication.getInstance().killActivity(CheckoutActivity::class.java.name)
                }
                BaseResp.ErrCode.ERR_COMM -> ToastUtil.showShort("支付失败")
                BaseResp.ErrCode.ERR_USER_CANCEL -> ToastUtil.showShort("支付取消")
            }
            finish()
            // Passing 0 for both animations removes the exit transition of this screen.
            overridePendingTransition(0, 0)
        }
    }

    companion object {

        private val TAG = "WXPayEntryActivity"

        /**
         * 入团
         */
        const val TYPE_JOIN_TEAM = "join_team"
        /**
         * 续费
         */
        const val TYPE_RENEW = "renew"

        const val TYPE_DEPOSIT = "deposit"

        /**
         * 报名活动
         */
        const val TYPE_JOIN_ACTIVE = "join_active"
    }
}
