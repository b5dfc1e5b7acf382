/*
 * Runs one screen that either creates an account or changes a password, chosen by the "mode" int
 * extra. getIntentData fills mode, avatar and wx_code, which initMode and register() read later,
 * so it has to run before initView for the mode to take effect. The send-code button posts the
 * phone number, and a successful reply starts a 60-second TimeCount that locks the button. The
 * submit button validates the fields, then posts to the "register" or "update-pwd" endpoint. A
 * successful registration stores the user and opens MainActivity, while a successful password
 * change just closes the screen.
 */
package com.belsara.klubrun.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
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
import com.belsara.klubrun.model.UserModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import kotlinx.android.synthetic.main.activity_register.*
import java.nio.charset.Charset

class RegisterActivity:BaseActivity(){
    /**
     * Holds MODE_REGISTER or MODE_UPDATE_PASSWORD; any other value matches no branch in initMode
     * or register().
     */
    var mode = 0
    /**
     * Stays null until a code request succeeds; clear() cancels whichever timer it holds.
     */
    private var timeCount: TimeCount? = null
    /**
     * Sent as-is in the register request and empty when the intent does not carry it; wx_code
     * below works the same way.
     */
    var avatar = ""
    var wx_code = ""
    companion object {
        //注册模式
        const val MODE_REGISTER = 0
        //修改密码模式
        const val MODE_UPDATE_PASSWORD = 1
    }
    override fun getIntentData() {
        // Missing extras fall back to MODE_REGISTER.
        mode = intent.extras?.getInt("mode",MODE_REGISTER)?:MODE_REGISTER
        // The "" default covers a missing key, and the elvis operator covers a null extras bundle.
        avatar = intent.extras?.getString("avatar","")?:""
        wx_code = intent.extras?.getString("wx_code","")?:""
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun initView() {
        imgBack.setOnClickListener {
            finish()
        }
        initMode()
        //发送验证码
        textSendCode.setOnClickListener {
            // Only the phone field is checked before requesting a code; the code field itself is
            // first read in register().
            if (TextUtils.isEmpty(editPhone.text.toString())){
                ToastUtil.showShort("请输入手机号")
                return@setOnClickListener
            }
            sendMsg()
        }
        textXieyi.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("title","隐私协议")
            bundle.putBoolean("textX",true)
            // The !! throws if systemInfo has not been loaded when the agreement link is tapped.
            bundle.putString("url", MyApplication.instance.systemInfo!!.hide_rule)
            ActivityUtils.openActivity(mContext, WebViewActivity::class.java, bundle)
        }
        // The checks run in order, and the first one that fails shows its toast and ends the
        // handler without sending anything.
        textBtnLogin.setOnClickListener {
            if (TextUtils.isEmpty(editPhone.text.toString())){
                ToastUtil.showShort("请输入手机号")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(editPassWord.text.toString())){
                ToastUtil.showShort("请输入密码")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(editPassWord2.text.toString())){
                ToastUtil.showShort("请再次输入密码")
                return@setOnClickListener
            }
            // This compares string contents, so both fields must match exactly, including spaces.
            if (editPassWord.text.toString()!= editPassWord2.text.toString()) {
                ToastUtil.showShort("两次填写的密码不相同")
                return@setOnClickListener
            }

            // The agreement checkbox is required only when registering; in update mode its row is
            // hidden, so an unchecked box is ignored.
            if (!checkbox.isChecked&&mode==MODE_REGISTER){
                ToastUtil.showShort("请先阅读并同意隐私条款")
                return@setOnClickListener
            }
            register()
        }
    }

    /**
     * Sets the heading, the agreement row and the button label to match the mode, so both flows
     * share one layout.
     */
    private fun initMode(){
        when(mode){
            MODE_REGISTER -> {
                textInfo.text = "创建你的KlubRun账号"
                llXieyi.visibility= View.VISIBLE
                textBtnLogin.text = "注册"
            }
            MODE_UPDATE_PASSWORD -> {
                textInfo.text = "修改你的KlubRun密码"
                // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift
                // between modes.
                llXieyi.visibility= View.INVISIBLE
                textBtnLogin.text = "提交"
            }
        }
    }

    /**
     * Requests an SMS code for the typed number; the countdown starts only when
     * RiceHttpK.getResult accepts the reply.
     */
    private fun sendMsg(){
        Http.post {
            url = RiceHttpK.getUrl("get-mobile-code")
            params {
                "mobile" - editPhone.text.toString()
            }
            onSuccess { bytes ->
                if (RiceHttpK.getResult(mContext, bytes, url)) {
                    // 60000 ms in total with a tick every 1000 ms, so the label counts down
                    // roughly from 59 or 60 to 1 before onFinish.
                    timeCount = TimeCount(60000, 1000)
                    timeCount?.start()
                }
            }
            onFail { error ->
                var message = error.message
                // Internal exception text is logged and replaced by a generic message
                if ((error.message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }

    /**
     * Submits the form to the endpoint chosen by mode; the reply is handled differently for each
     * mode.
     */
    private fun register(){
        Http.post {
            when(mode){
                MODE_REGISTER -> url = RiceHttpK.getUrl("register")
                MODE_UPDATE_PASSWORD -> url = RiceHttpK.getUrl("update-pwd")
            }
            params {
                "mobile" - editPhone.text.toString()
                "code" - editVer.text.toString()
                "password" - editPassWord.text.toString()
                "repassword" - editPassWord.text.toString()
                "android_or_ios" - "1"
                "avatar" - avatar
                "wx_code" - wx_code
                "push_token" - MyApplication.instance.deviceToken
            }
            onSuccess { bytes ->
                when(mode){
                    // Only result code 0 yields a parsed user. Codes 20, 999 and any other code
                    // leave parsed null, so this screen stays open.
                    MODE_REGISTER -> {
                        // Works out which activity to use so the sign-up info page can be opened
                        // with startActivityForResult; if mContext is neither type, activity stays
                        // null.
                        val context = mContext
                        var activity: AppCompatActivity? = null
                        if (context is AppCompatActivity) {
                            activity = context
                        } else if ((context as Any) is Fragment) {
                            activity = (context as Any as Fragment).activity as AppCompatActivity
                        }
                        // Decodes the reply with the platform default charset before PublicModel
                        // parses it.
                        val json = String(bytes, Charset.defaultCharset())
                        val result = PublicModel.forjson(json)
                        Logger.d(url)
                        Logger.json(json)
                        var parsed: UserModel? = null
                        when (result.code) {
                            RiceHttpK.SUCCESS -> {
                                // Only this branch sets parsed, and it deserializes result.data
                                // into a UserModel.
                                parsed = StringNullAdapter.gson.fromJson<UserModel>(result.data)
                            }
                            RiceHttpK.NO_TOKEN -> {
                                // Not logged in: clear the session and go back to the launcher
                                ToastUtil.showShort("请先登录")
                                MyApplication.instance.clear()
                                val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                                // NEW_TASK is needed because the launch uses the application
                                // context, and CLEAR_TASK removes the existing back stack.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                val bundle = Bundle()
                                bundle.putBoolean("toMain", true)
                                intent.putExtras(bundle)
                                // getTopActivity returns a string, and the launch is skipped when
                                // the launcher already appears in it, to avoid stacking a second
                                // copy.
                                if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.LauncherActivity")) {
                                    MyApplication.instance.startActivity(intent)
                                }
                            }
                            RiceHttpK.NO_DATA -> {
                                // Profile incomplete: open the sign-up info page
                                ToastUtil.showLong("请先完善资料")
                                val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                                if (!ActivityUtils.getTopActivity(MyApplication.instance).contains("com.belsara.klubrun.activity.SignupInfoActivity")) {
                                    if (activity != null) {
                                        // Uses request code 4672; when no activity was found, it
                                        // falls back to a plain startActivity on the context.
                                        activity.startActivityForResult(intent, 4672)
                                    } else {
                                        context.startActivity(intent)
                                    }
                                }
                            }
                            else -> {
                                ToastUtil.showShort(result.message)
                            }
                        }
                        // Copying to a local val lets the null check smart-cast the value.
                        val model = parsed
                        if (model != null) {
                            MyApplication.instance.user= model
                            // Parses the same bytes a second time so that saveUserInfo receives
                            // the raw data string rather than the UserModel.
                            val j = String(bytes, Charset.defaultCharset())
                            val data = PublicModel.forjson(j)
                            MyApplication.instance.saveUserInfo(data.data)
                            // Opens MainActivity and finishes this screen, so Back from the main
                            // screen does not return to the form.
                            ActivityUtils.openActivity(mContext, MainActivity::class.java)
                            finish()
                        }
                    }
                    MODE_UPDATE_PASSWORD -> {
                        // getResult decides whether the reply counts as a success, and the screen
                        // closes only then.
                        if (RiceHttpK.getResult(mContext, bytes, url)) {
                            finish()
                        }
                    }
                }
            }
            onFail { error ->
                var message = error.message
                // Internal exception text is logged and replaced by a generic message
                if ((error.message ?: "").contains("java")) {
                    Logger.e(message ?: "")
                    message = "未知错误"
                }
                ToastUtil.showShort(message)
            }
        }
    }



    /*

      定时器

   */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

        /**
         * Integer division floors the value, so 59999 ms shows 59; the button is made
         * non-clickable again on every tick.
         */
        override fun onTick(millisUntilFinished: Long) {//计时过程
            textSendCode.isClickable = false
            textSendCode.text = (millisUntilFinished / 1000).toString() + "秒后重发验证码"
        }

        /**
         * Restores the label and clickability, which allows a new code request.
         */
        override fun onFinish() { //计时完毕时触发
            textSendCode.text = "发送验证码"
            textSendCode.isClickable = true
        }
    }

    /**
     * Cancelling the timer stops further onTick and onFinish calls from touching textSendCode.
     */
    override fun clear() {
        timeCount?.cancel()
    }
}
