/*
 * Signs a user in with a phone number and SMS code, or hands off to WeChat authorization. initView
 * wires every button, and the request methods post to the server through Http. A successful code
 * request starts a 60-second TimeCount that locks the resend button. A successful login pushes the
 * user into the app-wide liveUser, saves the raw response data, opens MainActivity and closes this
 * screen. A WeChat result for an account with no user behind it opens the shared dialog instead,
 * which leads to binding or registering.
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.activity.WebViewActivity
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.model.UserModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import com.tencent.bugly.beta.Beta
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.activity_code_login.*

class CodeLoginActivity : BaseActivity() {

    // Stays null until the first successful code request, so clear() uses a safe call to cancel
    // whichever timer was started last.
    private var timeCount: TimeCount? = null

    // Built in initView; when a login completes, only SHARE_MEDIA.WEIXIN results are passed on to
    // sendThird, and other platforms are ignored.
    lateinit var umAuthListener: UMAuthListener

    lateinit var umShareAPI: UMShareAPI

    // Created once in initView; sendThird attaches fresh ok and cancel listeners each time the
    // server reports an unbound account, just before showing it.
    lateinit var loginOrRegisterDialog: OkCancelDialog

    override fun getIntentData() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_code_login
    }

    override fun initView() {
        // Built first so the dialog already exists when any later sendThird response needs to show
        // it.
        loginOrRegisterDialog = OkCancelDialog(mContext, false, R.layout.ok_cancel_dialog_vert)
        loginOrRegisterDialog.setTitle("提示")
        loginOrRegisterDialog.setInfo("您的微信暂未绑定“KlubRun”账号")
        loginOrRegisterDialog.setOkText("已有账号，立即绑定")
        loginOrRegisterDialog.setCancleText("没有账号，立即注册并绑定")
        imgBack.setOnClickListener {
            finish()
        }

        textRegister.setOnClickListener {
            ActivityUtils.openActivity(mContext, RegisterActivity::class.java)
        }
        textBtnLogin.setOnClickListener {
            // Checks run in order: phone, then code, then the consent checkbox. The first one that
            // fails shows a toast and stops, so login() runs only with both fields filled and the
            // box ticked.
            if (TextUtils.isEmpty(editPhone.text.toString())) {
                ToastUtil.showShort("请输入" + editPhone.hint.toString())
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(editVer.text.toString())) {
                ToastUtil.showShort("请输入" + editVer.hint.toString())
                return@setOnClickListener
            }

            if(!checkbox.isChecked){
                ToastUtil.showShort("请先阅读并同意隐私条款")
                return@setOnClickListener
            }

            login()

        }
        textPasswordLogin.setOnClickListener {
            ActivityUtils.openActivity(mContext, LoginActivity::class.java)
        }
        textXieyi.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("title", "隐私协议")
            bundle.putBoolean("textX", true)
            // The !! throws if the application's systemInfo has not been loaded by the time the
            // link is tapped.
            bundle.putString("url", MyApplication.instance.systemInfo!!.hide_rule)
            ActivityUtils.openActivity(mContext, WebViewActivity::class.java, bundle)
        }

        /************************************************************/
        /************************** 第三方登录 ***********************/
        /************************************************************/
        umAuthListener = object : UMAuthListener {
            override fun onStart(share_media: SHARE_MEDIA) {
                Logger.e("微信登录开始")
            }

            // Missing map keys become empty strings, so sendThird never receives null for code,
            // avatar or nickname.
            override fun onComplete(share_media: SHARE_MEDIA, i: Int, map: MutableMap<String, String>) {
                Logger.e("openid: " + map["uid"])
                Logger.e("昵称: " + map["name"])
                Logger.e("头像: " + map["iconurl"])
                Logger.e("性别: " + map["gender"])
                when (share_media) {
                    SHARE_MEDIA.WEIXIN -> sendThird(
                        map["uid"] ?: "",
                        map["iconurl"] ?: "",
                        map["name"] ?: ""
                    )
                }
            }

            override fun onError(share_media: SHARE_MEDIA, i: Int, throwable: Throwable) {
                Logger.e(throwable.message ?: "")
            }

            override fun onCancel(share_media: SHARE_MEDIA, i: Int) {
                Logger.e("微信登录取消")
            }
        }
        // Only checks that the phone field is non-empty; the number's format is left to the
        // server.
        textSendCode.setOnClickListener {
            if (TextUtils.isEmpty(editPhone.text.toString())) {
                ToastUtil.showShort("请输入手机号")
                return@setOnClickListener
            } else {
                sendMsg()
            }
        }
        umShareAPI = UMShareAPI.get(this)

        imgWechat.setOnClickListener {
            // Consent is checked before the WeChat API is created, so nothing is sent to WeChat
            // until the box is ticked.
            if(!checkbox.isChecked){
                ToastUtil.showShort("请先阅读并同意隐私条款")
                return@setOnClickListener
            }
            val wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
            wxapi.registerApp("YOUR_WECHAT_APP_ID");
            // Without an installed client the request cannot be delivered, so the method stops
            // here with a toast.
            if (!wxapi.isWXAppInstalled()) {
                ToastUtil.showShort("您还未安装微信客户端！");
                return@setOnClickListener;
            }
            val req = SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxapi.sendReq(req);
            // This screen closes right after the authorization request is sent, so the WeChat
            // response is not handled by this activity.
            finish()
        }

        Beta.checkUpgrade(false, false);

    }

    // Requests an SMS code for the number in editPhone; only a response that RiceHttpK.getResult
    // accepts starts the resend countdown.
    private fun sendMsg() {
        Http.post {
            url = RiceHttpK.getUrl("get-mobile-code")
            params {
                "mobile" - editPhone.text.toString()
            }
            onSuccess {
                if (RiceHttpK.getResult(mContext, it, url)) {
                    // 60000 ms total with 1000 ms ticks gives about sixty button updates before
                    // onFinish re-enables it.
                    timeCount = TimeCount(60000, 1000)
                    timeCount?.start()
                }
            }
            onFail {
                // Failure messages that contain "java" are logged and replaced with a generic
                // toast; all other messages are shown to the user as they are.
                if ((it.message ?: "").contains("java")) {
                    Logger.e(it.message ?: "")
                    ToastUtil.showShort("未知错误")
                } else {
                    ToastUtil.showShort(it.message)
                }
            }
        }
    }

    // Posts the WeChat uid as wx_code with the platform flag and push token. A null parsed model
    // does nothing, is_user 0 opens the bind-or-register dialog, and any other value logs the user
    // in.
    fun sendThird(code: String, avatar: String, nickname: String) {
        Http.post {
            url = RiceHttpK.getUrl("wx-login")
            params {
                "wx_code" - code
                "android_or_ios" - "1"
                "push_token" - MyApplication.instance.deviceToken
            }
            onSuccess {
                val userModel = RiceHttpK.getResultData<UserModel>(mContext, it, url)
                if (userModel != null) {
                    // Both dialog choices receive the same bundle holding the avatar and wx_code,
                    // so LoginActivity or RegisterActivity can link the WeChat identity; return
                    // skips the login steps below.
                    if (userModel.is_user == 0) {
                        val bundle = Bundle()
                        bundle.putString("avatar", avatar)
                        bundle.putString("wx_code", code)
                        loginOrRegisterDialog.setOnOkClickListener(object : OkCancelDialog.OnOkClickListener {
                            override fun onOkClick() {
                                ActivityUtils.openActivity(mContext, LoginActivity::class.java, bundle)
                            }

                        })
                        loginOrRegisterDialog.setOnCancelClickListener(object : OkCancelDialog.OnCancelClickListener {
                            override fun onCancelClick() {
                                ActivityUtils.openActivity(mContext, RegisterActivity::class.java, bundle)
                            }

                        })
                        loginOrRegisterDialog.show()
                        return@onSuccess
                    }
                    // The model is posted to liveUser for observers, and the raw response body is
                    // parsed again so saveUserInfo stores the server's data field.
                    MyApplication.instance.liveUser.postValue(userModel)
                    MyApplication.instance.saveUserInfo(PublicModel.forjson(String(it)).data)
                    ActivityUtils.openActivity(mContext, MainActivity::class.java)
                    finish()
                }
            }
            onFail {
                ToastUtil.showShort(if ((it.message ?: "").contains("java")) "未知错误" else it.message)
            }
        }
    }

    // Sends phone, code, platform flag and push token; on a non-null UserModel it follows the same
    // steps as a bound WeChat login.
    private fun login() {
        Http.post {
            url = RiceHttpK.getUrl("code-login")
            params {
                "mobile" - editPhone.text.toString()
                "code" - editVer.text.toString()
                "android_or_ios" - "1"
                "push_token" - MyApplication.instance.deviceToken
            }
            onSuccess {
                val userModel = RiceHttpK.getResultData<UserModel>(mContext, it, url)
                if (userModel != null) {
                    MyApplication.instance.liveUser.postValue(userModel)
                    MyApplication.instance.saveUserInfo(PublicModel.forjson(String(it)).data)
                    ActivityUtils.openActivity(mContext, MainActivity::class.java)
                    finish()
                }
            }
            onFail {
                if ((it.message ?: "").contains("java")) {
                    Logger.e(it.message ?: "")
                    ToastUtil.showShort("未知错误")
                } else {
                    ToastUtil.showShort(it.message)
                }
            }
        }
    }

    // Countdown that drives the resend button's text and clickability while a code request is
    // recent.
    inner class TimeCount// 参数依次为总时长,和计时的时间间隔
    (millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {// 计时完毕时触发
            textSendCode.text = "发送验证码"
            textSendCode.isClickable = true
        }

        // Integer division floors the time, e.g. 59400 ms left shows 59; clickability is reset on
        // every tick, so the button stays locked until onFinish.
        override fun onTick(millisUntilFinished: Long) {// 计时过程显示
            textSendCode.isClickable = false
            textSendCode.text = (millisUntilFinished / 1000).toString() + "秒后重发验证码"
        }
    }

    // Cancels the running countdown so its callbacks stop touching textSendCode once the screen is
    // cleared.
    override fun clear() {
        timeCount?.cancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to the UM SDK so the social-login flow receives its callbacks through
        // umAuthListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }
}
