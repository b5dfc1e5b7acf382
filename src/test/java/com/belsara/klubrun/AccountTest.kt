/*
 * Drives the account screens under Robolectric against AppTest's backend replacement, tapping
 * views and reading toasts as a user would. Small helpers fill fields by id, ask for an SMS code
 * and read it back from the backend state, and check a finished sign-in. A finished sign-in means
 * the screen closed, MainActivity was started, the user was saved both in memory and locally, and
 * the backend maps its token to that user. The tests cover navigation, password and SMS login,
 * registration, password reset, WeChat sign-in and binding, field checks, the SMS countdown and
 * two web pages.
 */
package com.belsara.klubrun

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsara.activity.WebViewActivity
import com.belsara.activity.WebViewInAppActivity
import com.belsara.klubrun.activity.CodeLoginActivity
import com.belsara.klubrun.activity.LauncherActivity
import com.belsara.klubrun.activity.LoginActivity
import com.belsara.klubrun.activity.MainActivity
import com.belsara.klubrun.activity.RegisterActivity
import com.belsara.klubrun.wxapi.WXEntryActivity
import com.belsara.view.RiceToolbar
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The account jobs: launcher, password/SMS/WeChat login, register and password reset, web pages. */
class AccountTest : AppTest() {

    /**
     * Sets each EditText found by id, in the order the pairs are given.
     */
    private fun fill(a: Activity, vararg f: Pair<Int, String>) = f.forEach { a.findViewById<EditText>(it.first).setText(it.second) }
    /**
     * click idles the main looper afterwards, so synchronous results such as a toast can be read
     * right after tap returns.
     */
    private fun tap(a: Activity, id: Int) = click(a.findViewById(id))
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Reads the integer "code" of a backend answer; these tests expect 0 for a good login and 1
     * for a refused password.
     */
    private fun code(json: String) = JsonParser.parseString(json).asJsonObject["code"].asInt
    /**
     * Posts straight to the backend, bypassing the screens, to check which password the account
     * now has.
     */
    private fun login(mobile: String, password: String) = code(post("login", "mobile" to mobile, "password" to password))

    /** Taps 发送验证码 for [mobile], waits for the countdown, and returns the code the backend "sent". */
    private fun sendCode(a: Activity, mobile: String): String {
        fill(a, R.id.editPhone to mobile)
        tap(a, R.id.textSendCode)
        // The label only turns into a countdown once sending was accepted; a refused number keeps
        // "发送验证码".
        waitFor("countdown") { text(a, R.id.textSendCode).endsWith("秒后重发验证码") }
        // The backend state keeps the last code per mobile, and !! fails the test if none was
        // issued.
        return state.smsCode(mobile)!!
    }

    /** The screen finished and opened MainActivity, with the user of [mobile] signed in on a token the backend issued. */
    private fun assertSignedIn(from: Activity, mobile: String) {
        waitFor("main") { from.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(from).nextStartedActivity.component!!.className)
        assertEquals(mobile, app.user!!.user_phone)
        assertEquals(mobile, app.userInfoFromLocal!!.user_phone)
        // The saved access_token must be one the backend issued: state.tokens maps each token to a
        // user id.
        assertEquals(state.user(mobile)!!["id"], state.tokens[app.user!!.access_token])
    }

    @Test
    fun launcherAndLoginLinksOpenRegisterAndLogin() {
        val launcher = start<LauncherActivity>()
        tap(launcher, R.id.textEnter)
        // textBtnLogin serves every form, and its label tells the modes apart: "注册", "登录", "提交"
        // for reset, and "绑定并登录" for binding.
        assertEquals("注册", text(next(launcher, RegisterActivity::class.java), R.id.textBtnLogin))
        tap(launcher, R.id.textLogin)
        val login = next(launcher, LoginActivity::class.java)
        assertEquals("登录", text(login, R.id.textBtnLogin))
        tap(login, R.id.textRegister)
        assertEquals("创建你的KlubRun账号", text(next(login, RegisterActivity::class.java), R.id.textInfo))
    }

    @Test
    fun passwordLoginStoresTheUserAndOpensMain() {
        state.addUser("13811112222", "runfast")
        val launcher = start<LauncherActivity>()
        tap(launcher, R.id.textLogin)
        val login = next(launcher, LoginActivity::class.java)
        fill(login, R.id.editPhone to "13811112222", R.id.editPassWord to "runfast")
        // The checkbox is the privacy consent, and every login and register path checks it before
        // sending.
        tap(login, R.id.checkbox)
        tap(login, R.id.textBtnLogin)
        assertSignedIn(login, "13811112222")
    }

    @Test
    fun smsCodeLoginSignsIn() {
        state.addUser("13844445555", "whatever")
        val login = start<LoginActivity>()
        tap(login, R.id.textCodeLogin)
        val codeLogin = next(login, CodeLoginActivity::class.java)
        val sms = sendCode(codeLogin, "13844445555")
        // During the countdown the send button is not clickable, so a second code cannot be
        // requested.
        assertFalse(codeLogin.findViewById<View>(R.id.textSendCode).isClickable)
        fill(codeLogin, R.id.editVer to sms)
        tap(codeLogin, R.id.checkbox)
        tap(codeLogin, R.id.textBtnLogin)
        assertSignedIn(codeLogin, "13844445555")
    }

    @Test
    fun registerMakesAnAccountThatLogsIn() {
        val launcher = start<LauncherActivity>()
        tap(launcher, R.id.textEnter)
        val register = next(launcher, RegisterActivity::class.java)
        val sms = sendCode(register, "13822223333")
        fill(register, R.id.editVer to sms, R.id.editPassWord to "pace42", R.id.editPassWord2 to "pace42")
        tap(register, R.id.checkbox)
        tap(register, R.id.textBtnLogin)
        assertSignedIn(register, "13822223333")
        // Code 0 shows that the backend stored the password typed at registration.
        assertEquals(0, login("13822223333", "pace42"))
    }

    @Test
    fun forgottenPasswordIsReplaced() {
        state.addUser("13833334444", "oldpass")
        val login = start<LoginActivity>()
        tap(login, R.id.textForgetPassword)
        // Password reset reuses RegisterActivity, with the submit label "提交" and the agreement row
        // hidden.
        val reset = next(login, RegisterActivity::class.java)
        assertEquals("提交", text(reset, R.id.textBtnLogin))
        assertEquals(View.INVISIBLE, reset.findViewById<View>(R.id.llXieyi).visibility)
        val sms = sendCode(reset, "13833334444")
        fill(reset, R.id.editVer to sms, R.id.editPassWord to "newpass", R.id.editPassWord2 to "newpass")
        // No consent tap is needed here because the agreement row is INVISIBLE in reset mode.
        tap(reset, R.id.textBtnLogin)
        waitFor("finish") { reset.isFinishing }
        assertEquals("密码修改成功", toast())
        // The old password is now refused (1) and only the new one works (0).
        assertEquals(1, login("13833334444", "oldpass"))
        assertEquals(0, login("13833334444", "newpass"))
    }

    @Test
    fun weChatButtonNeedsConsentAndHandsAnAuthRequestToWeChat() {
        val login = start<LoginActivity>()
        tap(login, R.id.imgWechat)
        // Consent is checked before the app looks for the WeChat client.
        assertEquals("请先阅读并同意隐私条款", toast())
        tap(login, R.id.checkbox)
        tap(login, R.id.imgWechat)
        assertEquals("您还未安装微信客户端！", toast())
        assertFalse(login.isFinishing)
        // Registers a package named com.tencent.mm with the shadow package manager, so the app
        // finds WeChat installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        tap(login, R.id.imgWechat)
        val request = shadowOf(login).nextStartedActivity
        assertEquals("com.tencent.mm", request.component!!.packageName)
        // The auth request carries the snsapi_userinfo scope, read from the SDK's request extra.
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"))
        assertTrue(login.isFinishing)
        val cancelled = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }
        // A user-cancel answer delivered to WXEntryActivity only closes that screen.
        assertTrue(weChatAnswers(cancelled, WXEntryActivity::class.java).isFinishing)
    }

    /** WeChat answers the sign-in request with [code] to the app's WXEntryActivity. */
    private fun weChatSignsIn(code: String) =
        weChatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.code = code }, WXEntryActivity::class.java)

    /** The app asks WeChat's web API for the openid and the user's info, then the backend. */
    @Test
    fun unboundWeChatIsBoundInLoginThenSignsInDirectly() {
        state.addUser("13888889999", "bindme")
        val wx = weChatSignsIn("code-77")
        // The dialog appears only after the app's calls to WeChat's web API and to the backend
        // have returned, so this waits on the looper.
        waitFor("dialog") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        // Confirming the dialog opens LoginActivity in bind mode, where the WeChat button is
        // hidden.
        click(latestDialog().findViewById(R.id.riceOk))
        val bind = next(wx, LoginActivity::class.java)
        assertEquals("绑定并登录", text(bind, R.id.textBtnLogin))
        assertEquals(View.INVISIBLE, bind.findViewById<View>(R.id.imgWechat).visibility)
        fill(bind, R.id.editPhone to "13888889999", R.id.editPassWord to "bindme")
        tap(bind, R.id.checkbox)
        tap(bind, R.id.textBtnLogin)
        assertSignedIn(bind, "13888889999")
        val bound = state.user("13888889999")!!
        // Binding stores the WeChat openid in wx_code, and the avatar is built as wx_api_url +
        // "sns/headimg/" + openid.
        assertTrue((bound["wx_code"] as String).startsWith("o"))
        assertEquals(app.getString(R.string.wx_api_url) + "sns/headimg/" + bound["wx_code"], bound["avatar"])
        app.clear()
        // After app.clear(), the same WeChat code reaches MainActivity directly because the openid
        // is now bound.
        assertSignedIn(weChatSignsIn("code-77"), "13888889999")
    }

    @Test
    fun loginChecksFieldsConsentAndPassword() {
        state.addUser("13855556666", "rightpw")
        val login = start<LoginActivity>()
        // Local checks run in order (phone, password, consent), and each stops at its own toast
        // before any request.
        tap(login, R.id.textBtnLogin)
        assertEquals("请输入手机号", toast())
        fill(login, R.id.editPhone to "13855556666")
        tap(login, R.id.textBtnLogin)
        assertEquals("请输入密码", toast())
        fill(login, R.id.editPassWord to "wrongpw")
        tap(login, R.id.textBtnLogin)
        assertEquals("请先阅读并同意隐私条款", toast())
        tap(login, R.id.checkbox)
        tap(login, R.id.textBtnLogin)
        // A wrong password is only found by the backend, so the toast arrives asynchronously.
        waitFor("answer") { toast() == "手机号或密码错误" }
        assertFalse(login.isFinishing)
        // A refused login stores no user.
        assertNull(app.user)
    }

    @Test
    fun registerChecksPhonePasswordsCodeAndDuplicates() {
        state.addUser("13866667777", "taken1")
        val register = start<RegisterActivity>()
        tap(register, R.id.textBtnLogin)
        assertEquals("请输入手机号", toast())
        fill(register, R.id.editPhone to "13877778888", R.id.editVer to "123456",
            R.id.editPassWord to "abcdef", R.id.editPassWord2 to "abcdeg")
        tap(register, R.id.textBtnLogin)
        // The password mismatch is caught before consent is checked.
        assertEquals("两次填写的密码不相同", toast())
        fill(register, R.id.editPassWord2 to "abcdef")
        tap(register, R.id.textBtnLogin)
        assertEquals("请先阅读并同意隐私条款", toast())
        tap(register, R.id.checkbox)
        tap(register, R.id.textBtnLogin)
        // No code was ever sent to this number, so the backend rejects 123456.
        waitFor("no code sent") { toast() == "验证码错误" }
        fill(register, R.id.editPhone to "13866667777")
        tap(register, R.id.textBtnLogin)
        // An existing number is refused by the backend, and no account is made for the first
        // number either.
        waitFor("taken") { toast() == "该手机号已注册" }
        assertFalse(register.isFinishing)
        assertNull(state.user("13877778888"))
    }

    @Test
    fun smsCountdownRunsOnlyAfterASentCodeAndAWrongCodeFails() {
        val codeLogin = start<CodeLoginActivity>()
        tap(codeLogin, R.id.textSendCode)
        assertEquals("请输入手机号", toast())
        // A seven-digit number passes the empty check. The refusal arrives asynchronously, and no
        // countdown starts.
        fill(codeLogin, R.id.editPhone to "1380000")
        tap(codeLogin, R.id.textSendCode)
        waitFor("refused") { toast() == "请输入正确的手机号" }
        assertEquals("发送验证码", text(codeLogin, R.id.textSendCode))
        val sms = sendCode(codeLogin, "13899990000")
        // Advancing the main looper clock by 61 seconds runs the countdown out, so the label and
        // clickability come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("发送验证码", text(codeLogin, R.id.textSendCode))
        assertTrue(codeLogin.findViewById<View>(R.id.textSendCode).isClickable)
        // Picks a code that is sure to differ from the one sent: 222222 if 111111 was sent,
        // otherwise 111111.
        fill(codeLogin, R.id.editVer to if (sms == "111111") "222222" else "111111")
        tap(codeLogin, R.id.checkbox)
        tap(codeLogin, R.id.textBtnLogin)
        waitFor("wrong code") { toast() == "验证码错误" }
        assertFalse(codeLogin.isFinishing)
        assertNull(app.user)
    }

    @Test
    fun privacyLinkShowsTheServedAgreement() {
        // The system info loaded at app start holds hide_rule, the HTML of the privacy agreement.
        waitFor("system info") { app.systemInfo != null }
        val rule = state.system["hide_rule"] as String
        assertTrue(rule.contains("<h3>隐私协议</h3>"))
        val login = start<LoginActivity>()
        tap(login, R.id.textXieyi)
        val page = next(login, WebViewActivity::class.java)
        assertEquals("隐私协议", page.findViewById<RiceToolbar>(R.id.riceToolbar).title)
        // The page shows the rule through loadDataWithBaseURL, not by loading a URL.
        assertEquals(rule, shadowOf(page.findViewById<WebView>(R.id.riceWebView)).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun teamShopOpensInAppWithTheCaptainsShopUrl() {
        state.addCaptain("13900000002", "夜跑队", "330100")
        val shop = app.getString(R.string.base_url) + "uploads/shop.html"
        // The shop URL is stored on the backend before sign-in, so the home screen reads it from
        // the user's team data.
        post("submit-shop-url", "access_token" to state.tokenFor("13900000002"), "shop_url" to shop)
        signIn("13900000002")
        val main = start<MainActivity>()
        val items = main.findViewById<RecyclerView>(R.id.recyclerItem)
        // In this setup the item at adapter position 3 of the home list is the one that opens the
        // team shop.
        waitFor("home items") { items.findViewHolderForAdapterPosition(3) != null }
        click(items.findViewHolderForAdapterPosition(3)!!.itemView)
        var i: Intent? = shadowOf(main).nextStartedActivity
        // Skips any other screens started from main until the WebViewInAppActivity intent, and
        // fails on !! if none was started.
        while (i != null && i.component?.className != WebViewInAppActivity::class.java.name) i = shadowOf(main).nextStartedActivity
        val page = org.robolectric.Robolectric.buildActivity(WebViewInAppActivity::class.java, i!!).setup().get()
        assertEquals("战队店铺", page.findViewById<RiceToolbar>(R.id.riceToolbar).title)
        assertEquals(shop, shadowOf(page.findViewById<WebView>(R.id.riceWebView)).lastLoadedUrl)
    }
}
