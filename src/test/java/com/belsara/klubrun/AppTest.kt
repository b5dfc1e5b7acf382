package com.belsara.klubrun

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import com.alipay.sdk.app.PayTask
import com.belsara.klubrun.web.RiceHttpK
import com.android.volley.RequestQueue
import com.liulishuo.filedownloader.services.FileDownloadService
import com.ohmerhe.kolley.request.Http
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** Base of the app's tests: the backend replacement on this machine, and helpers that act as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: MyApplication get() = MyApplication.instance
    val state get() = Backend.state

    companion object {
        /** Before the app is created, so that its first calls find the backend. */
        @JvmStatic @BeforeClass
        fun startBackend() {
            Backend.start(Backend.PORT)
        }
    }

    @Before
    fun resetBackend() {
        Backend.reset()
    }

    /** The app's requests not yet answered and handled. */
    private val unanswered = java.util.concurrent.ConcurrentHashMap.newKeySet<Any>()

    @Before
    fun countRequests() {
        val queue = Http::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(Http) as RequestQueue
        queue.addRequestEventListener { request, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) unanswered.add(request)
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) unanswered.remove(request)
        }
    }

    /** Waits until every request the app has sent is answered and its answer handled. */
    fun settle() = waitFor("answers handled") { unanswered.isEmpty() }

    /** Runs [block] as with no network: the app's requests fail until their answers are handled. */
    fun offline(block: () -> Unit) {
        val base = RiceHttpK.base_url
        RiceHttpK.base_url = "http://127.0.0.1:1/api/v1/"
        try { block(); settle() } finally { RiceHttpK.base_url = base }
    }

    /** A load-more that fails as with no network, then the same load-more again. */
    fun loadMoreAfterAFailure(refresh: SmartRefreshLayout) {
        offline { refresh.autoLoadMore() }
        waitFor("failed load-more ended") { !refresh.isLoading }
        refresh.autoLoadMore()
    }

    /**
     * Waits while FileDownloader works. Its service runs in the app's process (assets/filedownloader.properties);
     * Robolectric only records a started service, so each start is carried out here as the system would.
     */
    fun downloadWait(what: String, cond: () -> Boolean) = waitFor(what) {
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(FileDownloadService.SharedMainProcessService::class.java, it).create().startCommand(0, 0) }
        cond()
    }

    /** As if the system info never came: the app started with no server in reach. */
    fun noSystemInfo() {
        waitFor("system info") { app.systemInfo != null }
        MyApplication::class.java.getDeclaredField("systemInfo").apply { isAccessible = true }.set(app, null)
    }

    @After
    fun unpaid() {
        PayTask.answerPaid = false
    }

    /** Runs the main looper, its clock in step with real time, until [cond] holds; answers from the backend arrive from other threads. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Posts a form to the backend as the app does, and returns the raw JSON answer. */
    fun post(endpoint: String, vararg params: Pair<String, Any>): String {
        val c = URL("http://127.0.0.1:${Backend.PORT}/api/v1/$endpoint").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { o ->
            o.write(params.joinToString("&") { "${it.first}=" + URLEncoder.encode("${it.second}", "UTF-8") }.toByteArray())
        }
        return c.inputStream.use { String(it.readBytes()) }
    }

    /** Signs in as a stored user (made if missing), the way LoginActivity stores it, and returns the token. */
    fun signIn(mobile: String = "13800000001", password: String = "123456", adcode: String = "330100"): String {
        if (state.user(mobile) == null) state.addUser(mobile, password)
        val answer = com.google.gson.JsonParser().parse(post("login", "mobile" to mobile, "password" to password, "android_or_ios" to 1)).asJsonObject
        val token = answer["data"].asJsonObject["access_token"].asString
        if (adcode.isNotEmpty()) post("update-city-config", "access_token" to token, "adcode" to adcode)
        val user = com.google.gson.JsonParser().parse(post("user-info", "access_token" to token)).asJsonObject["data"]
        app.saveUserInfo(user.toString())
        return token
    }

    inline fun <reified T : Activity> start(intent: Intent? = null): T {
        val i = intent ?: Intent(app, T::class.java)
        return Robolectric.buildActivity(T::class.java, i).setup().get()
    }

    /** The activity that [from] asked to start last, created and shown. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val i = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started from ${from.javaClass.simpleName}")
        if (i.component?.className != type.name) throw AssertionError("started ${i.component?.className}, not ${type.name}")
        return Robolectric.buildActivity(type, i).setup().get()
    }

    /** WeChat answers with [resp] through the opensdk's own channel to the app's [entry] activity, which is created and shown. */
    fun <T : Activity> weChatAnswers(resp: BaseResp, entry: Class<T>): T {
        val b = Bundle()
        resp.toBundle(b)
        b.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName; targetClassName = entry.name; bundle = b; content = "weixin://sendresp"
        })
        return Robolectric.buildActivity(entry, shadowOf(app).nextStartedActivity).setup().get()
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog")
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Every text shown under [v], in order. */
    fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString())
        else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOf()

    fun click(v: View) {
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
