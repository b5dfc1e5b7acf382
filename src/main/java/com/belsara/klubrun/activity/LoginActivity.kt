/*
 * Runs the account login screen, which turns into a screen for linking a WeChat account to an
 * existing account when it is opened with a wx_code extra. Password login checks the fields and
 * the privacy checkbox, then login() posts to the "login" endpoint. WeChat login sends an auth
 * request through the WeChat SDK. sendThird posts a code to "wx-login". Both response handlers
 * parse the body with PublicModel, branch on its code, and on success publish the user to
 * MyApplication.liveUser, save it, open MainActivity and finish. initView picks the bind or login
 * layout from wx_code, which only getIntentData fills.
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
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.activity_login.*
import java.nio.charset.Charset

class LoginActivity:BaseActivity() {

    /**
     * Umeng auth callback, assigned in initView; for WEIXIN it passes the returned uid, icon URL
     * and name to sendThird.
     */
    lateinit var umAuthListener: UMAuthListener
    /**
     * Taken from the "avatar" extra and sent as the avatar param of login(); stays empty when the
     * extra is absent.
     */
    var avatar=""
    /**
     * When non-empty, initView shows the bind layout and login() sends it along with the phone and
     * password.
     */
    var wx_code=""
    /**
     * Shown when wx-login returns a user with is_user == 0; built once in initView, while
     * sendThird sets its button listeners on each response.
     */
    lateinit var loginOrRegisterDialog: OkCancelDialog
    lateinit var umShareAPI: UMShareAPI

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun initView() {
        // The dialog is built here, but its listeners wait until sendThird, because they need the
        // code and avatar of that specific response.
        loginOrRegisterDialog = OkCancelDialog(mContext, layoutId = R.layout.ok_cancel_dialog_vert)
        loginOrRegisterDialog.setTitle("提示")
        loginOrRegisterDialog.setInfo("您的微信暂未绑定“KlubRun”账号")
        loginOrRegisterDialog.setOkText("已有账号，立即绑定")
        loginOrRegisterDialog.setCancleText("没有账号，立即注册并绑定")

        imgBack.setOnClickListener {
            finish()
        }
        textRegister.setOnClickListener {
            ActivityUtils.openActivity(mContext,RegisterActivity::class.java)
        }
        textBtnLogin.setOnClickListener {
            // Checks run in order: phone, password, then the privacy checkbox. Each failure shows
            // a toast built from the field's hint and returns before any request is made.
            if (TextUtils.isEmpty(editPhone.text.toString())){
                ToastUtil.showShort("请输入${editPhone.hint}")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(editPassWord.text.toString())){
                ToastUtil.showShort("请输入${editPassWord.hint}")
                return@setOnClickListener
            }
            if (!checkbox.isChecked){
                ToastUtil.showShort("请先阅读并同意隐私条款")
                return@setOnClickListener
            }
            login()

        }

        textXieyi.setOnClickListener {
            val bundle=Bundle()
            bundle.putString("title","隐私协议")
            bundle.putBoolean("textX",true)
            // The !! throws if systemInfo has not been loaded by the time the link is tapped.
            bundle.putString("url",MyApplication.instance.systemInfo!!.hide_rule)
            ActivityUtils.openActivity(mContext,WebViewActivity::class.java,bundle)
        }

        textForgetPassword.setOnClickListener {
            val bundle =Bundle()
            // RegisterActivity is reused in password-update mode for the forgot-password flow.
            bundle.putInt("mode",RegisterActivity.MODE_UPDATE_PASSWORD)
            ActivityUtils.openActivity(mContext,RegisterActivity::class.java,bundle)
        }

        textCodeLogin.setOnClickListener {
            ActivityUtils.openActivity(mContext,CodeLoginActivity::class.java)
        }

        umAuthListener=object :UMAuthListener{
            // Missing map entries fall back to empty strings, so sendThird always gets non-null
            // values; the when handles only WEIXIN and ignores other platforms.
            override fun onComplete(platform: SHARE_MEDIA, action: Int, data: MutableMap<String, String>) {
                Logger.e("openid: ${data["uid"]}")
                Logger.e("昵称: ${data["name"]}")
                Logger.e("头像: ${data["iconurl"]}")
                Logger.e("性别: ${data["gender"]}")
                val uid=data["uid"] ?: ""
                val largeIcon=data["iconurl"] ?: ""
                val name=data["name"] ?: ""

                when (platform) {
                    SHARE_MEDIA.WEIXIN ->{
                        sendThird(uid,largeIcon,name)
                    }
                }

            }

            override fun onCancel(platform: SHARE_MEDIA, action: Int) {
                Logger.e("微信登录取消")
            }

            override fun onStart(platform: SHARE_MEDIA) {
                Logger.e("微信登录开始")
            }

            override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
                Logger.e(t.message ?: "")
            }
        }

        // Kept as a field, but onActivityResult fetches the instance again through UMShareAPI.get.
        umShareAPI = UMShareAPI.get(this)

        imgWechat.setOnClickListener {
            // The same privacy-consent gate as password login applies before any WeChat request.
            if (!checkbox.isChecked){
                ToastUtil.showShort("请先阅读并同意隐私条款")
                return@setOnClickListener
            }
            // A new IWXAPI is created and registered with the app id on every tap.
            val mWxApi: IWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
            //将应用的appid注册到微信
            mWxApi.registerApp("YOUR_WECHAT_APP_ID")

            if (!mWxApi.isWXAppInstalled) {
                //提醒用户没有安装微信客户端
                ToastUtil.showShort("您还未安装微信客户端！")
            } else {
                // The scope asks for user-info authorization. The activity finishes right after
                // sending, so this instance does not wait for the auth response.
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "wechat_sdk_demo_test"
                mWxApi.sendReq(req)
                finish()
            }

        }

        // Bind mode, for example when opened from the dialog's OK button with a wx_code, hides the
        // no-account row, the other login options and the WeChat button. Login mode shows all of
        // them; the privacy row is visible in both.
        if (TextUtils.isNotEmpty(wx_code)){
            //绑定
            textBtnLogin.setText("绑定并登录")
            textInfo.setText("绑定KlubRun账号")
            llNoAccount.visibility=View.INVISIBLE
            llXieyi.visibility=View.VISIBLE
            llMoreLoginFun.visibility=View.INVISIBLE
            imgWechat.visibility=View.INVISIBLE
        }else{
            //登录
            textBtnLogin.setText("登录")
            textInfo.setText("登录KlubRun账号")
            llNoAccount.visibility=View.VISIBLE
            llXieyi.visibility=View.VISIBLE
            llMoreLoginFun.visibility=View.VISIBLE
            imgWechat.visibility=View.VISIBLE
        }

        // Asks Bugly's Beta module for an upgrade check each time the view is set up.
        Beta.checkUpgrade(false,false)
    }



    /**
     * Posts the code to wx-login. The avatar parameter shadows the avatar field, and both the
     * parameter and the code are used to build the bundle for the bind and register choices.
     */
    fun sendThird(code:String,avatar:String,nickname:String){
        Http.post {
            url = RiceHttpK.getUrl("wx-login")
            params {
                "wx_code" - code
                "android_or_ios" - "1"
                "push_token" - MyApplication.instance.deviceToken
            }
            onSuccess { byts ->
                val context = mContext
                var activity: AppCompatActivity? = null
                // Resolves an AppCompatActivity so startActivityForResult can be used below; if
                // mContext is neither an activity nor a Fragment, activity stays null and a plain
                // startActivity is used instead.
                if (context is AppCompatActivity) {
                    activity = context
                } else if ((context as Any) is Fragment) {
                    activity = (context as Fragment).activity as AppCompatActivity
                }
                val s = String(byts, Charset.defaultCharset())
                val result = PublicModel.forjson(s)
                Logger.d(url)
                Logger.json(s)
                var user: UserModel? = null
                // 0: success, 20: not logged in, 999: profile incomplete
                when (result.code) {
                    // Only SUCCESS decodes a user; every other code leaves user null, so the login
                    // block at the end is skipped.
                    RiceHttpK.SUCCESS -> user = StringNullAdapter.gson.fromJson<UserModel>(result.data)
                    RiceHttpK.NO_TOKEN -> {
                        ToastUtil.showShort("请先登录")
                        // Clears the saved app state, then restarts at LauncherActivity with
                        // toMain set, unless LauncherActivity is already the top activity.
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        // NEW_TASK is required to start an activity from the application context;
                        // CLEAR_TASK discards the existing back stack.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    RiceHttpK.NO_DATA -> {
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        // Skipped when SignupInfoActivity is already on top, so that screen is not
                        // stacked twice.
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
                if (user != null) {
                    // is_user == 0: OK reopens LoginActivity with wx_code and avatar, which
                    // switches it into bind mode. Cancel opens RegisterActivity with the same
                    // bundle.
                    if (user.is_user==0){
                        val bundle=Bundle()
                        bundle.putString("avatar",avatar)
                        bundle.putString("wx_code",code)
                        loginOrRegisterDialog.setOnOkClickListener(object : OkCancelDialog.OnOkClickListener {
                            override fun onOkClick() {
                                ActivityUtils.openActivity(mContext,LoginActivity::class.java,bundle)
                            }

                        })
                        loginOrRegisterDialog.setOnCancelClickListener(object : OkCancelDialog.OnCancelClickListener {
                            override fun onCancelClick() {
                                ActivityUtils.openActivity(mContext,RegisterActivity::class.java,bundle)
                            }

                        })
                        loginOrRegisterDialog.show()
                    }else{
                        MyApplication.instance.liveUser.postValue(user)
                        // Parses the raw body again and saves its data string, the same JSON the
                        // user was decoded from.
                        MyApplication.instance.saveUserInfo(PublicModel.forjson(String(byts, Charset.defaultCharset())).data)
                        ActivityUtils.openActivity(mContext,MainActivity::class.java)
                        finish()
                    }
                }
            }
            onFail {
                // Messages containing "java", such as an exception class name like
                // java.net.SocketTimeoutException, are replaced with a generic "unknown error"
                // toast.
                ToastUtil.showShort(if ((it.message ?: "").contains("java")) "未知错误" else it.message)
            }

        }
    }

    /**
     * Sends the phone and password, plus avatar and wx_code from the extras; outside bind mode
     * those two go as empty strings.
     */
    private fun login(){
        Http.post {
            url = RiceHttpK.getUrl("login")
            params {
                "mobile" - editPhone.text.toString()
                "password" - editPassWord.text.toString()
                "android_or_ios" - "1"
                "push_token" - MyApplication.instance.deviceToken
                "avatar" - avatar
                "wx_code" - wx_code
            }
            onSuccess { byts ->
                val context = mContext
                var activity: AppCompatActivity? = null
                if (context is AppCompatActivity) {
                    activity = context
                } else if ((context as Any) is Fragment) {
                    activity = (context as Fragment).activity as AppCompatActivity
                }
                val s = String(byts, Charset.defaultCharset())
                val result = PublicModel.forjson(s)
                Logger.d(url)
                Logger.json(s)
                var user: UserModel? = null
                // 0: success, 20: not logged in, 999: profile incomplete
                when (result.code) {
                    RiceHttpK.SUCCESS -> user = StringNullAdapter.gson.fromJson<UserModel>(result.data)
                    RiceHttpK.NO_TOKEN -> {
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
                // Unlike sendThird, there is no is_user check here: any decoded user is logged in
                // and taken to MainActivity.
                if (user != null) {
                    MyApplication.instance.liveUser.postValue(user)
                    MyApplication.instance.saveUserInfo(PublicModel.forjson(String(byts, Charset.defaultCharset())).data)
                    ActivityUtils.openActivity(mContext,MainActivity::class.java)
                    finish()
                }
                
            }
            onFail {
                // The raw message is logged before it is swapped for the generic text; any other
                // message is shown as is.
                val error=if ((it.message ?: "").contains("java")){
                    Logger.e(it.message ?: "")
                    "未知错误"
                }else {
                    it.message
                }
                ToastUtil.showShort(error)
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to Umeng, including requests this screen did not start, such
        // as the 4672 SignupInfoActivity launch.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun getIntentData() {
        // Both a missing extras bundle and a missing key yield an empty string, which leaves the
        // screen in login mode.
        avatar=intent.extras?.getString("avatar","") ?: ""
        wx_code=intent.extras?.getString("wx_code","") ?: ""
    }

    /**
     * Empty: this screen has no extra state to release.
     */
    override fun clear() {
    }
}
