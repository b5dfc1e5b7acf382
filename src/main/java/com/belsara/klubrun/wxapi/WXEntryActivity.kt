/*
 * Receives WeChat SDK callbacks and turns a successful WeChat authorization into an app login.
 * onCreate and onNewIntent pass the launching intent to the SDK, which calls back onResp. When the
 * locally stored user has no access token, onResp starts a chain of three HTTP posts:
 * getAccessToken, then getUserInfo, then sendThird. The last post hits the app's wx-login
 * endpoint, and its reply either opens another screen, shows the bind-or-register dialog, or saves
 * the user and opens MainActivity. Failures along the chain show a toast and finish the activity.
 */
package com.belsara.klubrun.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.LoginActivity
import com.belsara.klubrun.activity.MainActivity
import com.belsara.klubrun.activity.RegisterActivity
import com.belsara.klubrun.activity.SignupInfoActivity
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.model.UserModel
import com.belsara.klubrun.model.WXTokenModel
import com.belsara.klubrun.model.WXUserInfo
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.nio.charset.Charset

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        private const val TIMELINE_SUPPORTED_VERSION = 553779201
    }

    private var api: IWXAPI? = null
    /**
     * Holds this same instance and is passed as the Context for the dialog and for every activity
     * launch below.
     */
    private var mContext: WXEntryActivity = this
    /**
     * Set from the response's error code and then overwritten on success paths; it is only ever
     * written to the log.
     */
    var result: String = ""
    lateinit var loginOrRegisterDialog: OkCancelDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here, before the SDK is given the intent, because it is lateinit and sendThird's
        // success callback configures and shows it.
        loginOrRegisterDialog = OkCancelDialog(mContext, layout = R.layout.ok_cancel_dialog_vert)
        loginOrRegisterDialog.setTitle("提示")
        loginOrRegisterDialog.setInfo("您的微信暂未绑定“KlubRun”账号")
        loginOrRegisterDialog.setOkText("已有账号，立即绑定")
        loginOrRegisterDialog.setCancleText("没有账号，立即注册并绑定")

        // handleIntent parses the WeChat result out of the intent and dispatches it to onReq or
        // onResp on this handler.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the new intent when WeChat reopens this
        // running activity.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }


    override fun onResp(resp: BaseResp) {
        var code = ""
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_AUTH_DENIED -> result = "\ufffd\ufffd\ufffd\udb87\udefe\u073e\ufffd"
            BaseResp.ErrCode.ERR_USER_CANCEL -> result = "\ufffd\ufffd\ufffd\ufffd\u0221\ufffd\ufffd"
            else -> result = "\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3"
        }
        when (resp.type) {
            // Only an authorization reply with ERR_OK carries a code. Other error codes are
            // handled by the finish() after this block.
            ConstantsAPI.COMMAND_SENDAUTH -> if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                code = (resp as SendAuth.Resp).code
                result = "\ufffd\ufffd\u00bc\ufffd\u0279\ufffd"
                var userModel=MyApplication.instance.userInfoFromLocal
                // The login chain starts only when no access token is stored locally. Otherwise
                // the user is treated as logged in and the activity just closes.
                if (TextUtils.isEmpty(userModel?.access_token)) {
                    getAccessToken(code)
                }else{
                    finish()
                }
            }
            // A successful share clears the result text and closes immediately.
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                result = ""
                finish()
            }
        }
        // Any failed or cancelled response closes here, whatever its type. A successful response
        // of another type does not close the activity.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) finish()
        Logger.d(result)
    }

    private fun getAccessToken(code: String) {
        Http.post {
            // Exchanges the one-time authorization code for an access token and openid at the
            // WeChat API base URL taken from resources.
            url = getString(R.string.wx_api_url) + "sns/oauth2/access_token"
            params {
                "appid" - "YOUR_WX_APP_ID"
                "secret" - "YOUR_WX_APP_SECRET"
                "code" - code
                "grant_type" - "authorization_code"
            }

            onSuccess {
                // Decodes the body with the platform default charset. An empty body does nothing,
                // so the activity stays open.
                val result = String(it!!, Charset.defaultCharset())
                if (TextUtils.isNotEmpty(result)) {
                    val bean = StringNullAdapter.gson.fromJson<WXTokenModel>(result)
                    getUserInfo(bean.access_token, bean.openid)
                }
            }
            onFail {
                val error = it.message
                // Error messages containing "java" are swapped for a fixed text. A null message
                // still skips the swap and is passed on as is.
                ToastUtil.showShort(if ((error ?: "").contains("java")) "\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3" else error)
                finish()
            }
        }
    }

    fun getUserInfo(access_token: String, openid: String) {
        Http.post {
            url = getString(R.string.wx_api_url) + "sns/userinfo"
            params {
                "access_token" - access_token
                "openid" - openid
            }

            onSuccess {
                val result = String(it!!, Charset.defaultCharset())
                if (TextUtils.isNotEmpty(result)) {
                    val bean = StringNullAdapter.gson.fromJson<WXUserInfo>(result)
                    // Passes the openid, not the fetched profile's id, as the first argument. That
                    // value becomes the wx_code sent to the backend.
                    sendThird(openid, bean.headimgurl, bean.nickname)
                }
            }
            onFail {
                val error = it.message
                ToastUtil.showShort(if ((error ?: "").contains("java")) "\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3" else error)
                finish()
            }
        }
    }

    /**
     * The code parameter receives the openid from getUserInfo. The nickname parameter is not sent
     * in the request.
     */
    fun sendThird(code: String, avatar: String, nickname: String) {
        Http.post {
            // Posts the openid and a device push token to the backend, with "1" marking the
            // platform, to log in by WeChat identity.
            url = RiceHttpK.getUrl("wx-login")
            params {
                "wx_code" - code
                "android_or_ios" - "1"
                "push_token" - MyApplication.instance.getDeviceToken()

            }

            onSuccess { byts ->
                val context: Context = this@WXEntryActivity.mContext
                var mActivity: AppCompatActivity? = null

                // Resolve the hosting activity so follow-up screens can be opened for a result
                when (context as Any) {
                    is AppCompatActivity -> {
                        mActivity = context as AppCompatActivity
                    }
                    is Fragment -> {
                        mActivity = (context as Any as Fragment).activity as AppCompatActivity
                    }
                }

                val result = String(byts!!, Charset.defaultCharset())
                // PublicModel wraps the backend envelope. Its code selects the branch below, and
                // its data holds the user JSON.
                val model = PublicModel.forjson(result)
                Logger.d(url)
                // Only SUCCESS yields a UserModel. The other branches act on their own and yield
                // null, so the block at the end is skipped.
                var userModel  = when (model.code) {
                    RiceHttpK.SUCCESS -> {
                        StringNullAdapter.gson.fromJson<UserModel>(model.data)
                    }
                    RiceHttpK.NO_TOKEN -> {
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        // NEW_TASK is needed because the launch comes from the application
                        // context. CLEAR_TASK drops the existing back stack.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        // Skipped when LauncherActivity is already on top, so a second copy is not
                        // stacked.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                            MyApplication.instance.startActivity(intent)
                        }
                        null
                    }
                    RiceHttpK.NO_DATA -> {
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                            if (mActivity != null) {
                                // Uses 0x1240 as the request code when a host AppCompatActivity
                                // was resolved. Otherwise it starts the screen plainly from the
                                // context.
                                mActivity!!.startActivityForResult(intent, 0x1240)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                        null
                    }
                    else -> {
                        ToastUtil.showShort(model.message)
                        null
                    }
                }
                userModel?.let {
                    // is_user 0 means the WeChat identity has no app account yet. The avatar and
                    // openid are handed to the login or register screen for binding.
                    if (it.is_user == 0) {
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
                    } else {
                        MyApplication.instance.liveUser.postValue(it)
                        // Re-reads the raw response bytes so that the original data JSON string is
                        // stored, rather than re-serializing the parsed model.
                        var model = PublicModel.forjson(String(byts, Charset.defaultCharset()))
                        MyApplication.instance.saveUserInfo(model.data)
                        ActivityUtils.openActivity(mContext, MainActivity::class.java)
                        // Only this path closes the activity. On the dialog path it stays open
                        // underneath the dialog.
                        this@WXEntryActivity.finish()
                    }
                }
            }

            onFail {
                val error = it.message
                // Same failure handling as the other requests, but the fixed fallback text here is
                // readable Chinese.
                ToastUtil.showShort(if ((error ?: "").contains("java")) "未知错误" else error)
                finish()
            }
        }
    }
}
