/*
 * Robolectric tests that drive the event screens against the inherited `state` backend, from the
 * detail page through sign-up, certificate upload and payment, to the GPX track and text viewers.
 * Each test seeds `state` with users, activities, captains, files or orders, opens a screen with
 * `start`, `detail` or `view`, then clicks views and follows the next started activity or dialog.
 * The tests then check toasts, finishing flags, and what the backend recorded in `state.joins`,
 * `state.orders` or `state.files`. `member` must run before any sign-up that should pass the
 * profile check. `runDownloadService` must follow the track click, or the course download does not
 * finish.
 */
package com.belsara.klubrun

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.alipay.sdk.app.PayTask
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.belsara.klubrun.activity.*
import com.belsara.klubrun.wxapi.WXPayEntryActivity
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.services.FileDownloadService
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** An event: detail (deep link, share, course track), sign-up with certificates, the cashier and WeChat's pay answer, the GPX viewer. */
class EventTest : AppTest() {
    /**
     * Course fixture with three points. Its bounds' maximum latitude comes from the middle point
     * and its maximum longitude from the last. The camera assertion, which expects exactly these
     * bounds, therefore shows the view fits the whole track, not just the two end markers.
     */
    private val gpx = """<?xml version="1.0" encoding="UTF-8"?>
<gpx version="1.1"><metadata><bounds minlat="30.20" minlon="120.10" maxlat="30.30" maxlon="120.30"/></metadata>
<trk><trkseg><trkpt lat="30.20" lon="120.10"/><trkpt lat="30.30" lon="120.20"/><trkpt lat="30.25" lon="120.30"/></trkseg></trk></gpx>"""
    /**
     * Both location permissions: granted before the track screen opens in most tests, and left
     * ungranted in the test that refuses them.
     */
    private val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * The id must exist in the shown layout; a missing view makes the `.text` call throw and fail
     * the test.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun text(d: Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()

    /** The toolbar's visible action (分享, 确定, 提交). */
    private fun ok(a: Activity): View {
        // Only direct children of the toolbar are searched. The last one that is visible and
        // clickable is taken, and `last` throws if none qualifies. That button is the share action
        // on the detail screen and the OK action on the track and upload screens.
        val bar = a.findViewById<ViewGroup>(R.id.toolbar)
        return (0 until bar.childCount).map(bar::getChildAt).last { it.visibility == View.VISIBLE && it.hasOnClickListeners() }
    }

    /**
     * The row must already be laid out and bound, or the `!!` fails.
     */
    private fun row(list: RecyclerView, i: Int): View = list.findViewHolderForAdapterPosition(i)!!.itemView

    /** A signed-in user with a complete profile, as sign-up requires. */
    private fun member(mobile: String = "13800000001"): String {
        val token = signIn(mobile)
        // Marks the fake user's profile as complete. Sign-ups made after a plain `signIn` instead
        // hit the "请先完善资料" branch.
        state.user(mobile)!!["is_valid"] = 1
        return token
    }

    private fun detail(a: Map<String, Any>): ActiveDetailActivity {
        // The activity id travels as a string extra, even when the stored id is not a string.
        val d = start<ActiveDetailActivity>(Intent(app, ActiveDetailActivity::class.java).putExtra("id", "${a["id"]}"))
        // The title only matches once the detail has loaded from the backend, so callers get a
        // populated screen.
        waitFor("detail") { text(d, R.id.textActiveTitle) == a["name"] }
        return d
    }

    /** 一键报名, the first group, 下一步. */
    private fun signupScreen(a: Map<String, Any>): Pair<ActiveDetailActivity, SignupActivity> {
        val d = detail(a)
        click(d.findViewById(R.id.textSubmit))
        val dialog = latestDialog()
        // Choosing a group is required. Without it, 下一步 only toasts "请选择组别" and the dialog stays
        // open.
        click(row(dialog.findViewById(R.id.recyclerSignUpPayDialog), 0))
        click(dialog.findViewById(R.id.textNext))
        // The detail is returned too, so callers can feed the sign-up result back to it.
        return d to next(d, SignupActivity::class.java)
    }

    /**
     * Overwrites any earlier file of the same name in the app's files directory.
     */
    private fun gpxFile(name: String, body: String = gpx) = File(app.filesDir, name).apply { writeText(body) }

    /**
     * A null action is used for the track screen. `TextActivity` is opened with ACTION_VIEW, as a
     * file arriving from another app would be. `setup()` runs the activity up to resumed before
     * the test inspects it.
     */
    private fun view(type: Class<out Activity>, f: File, action: String? = null) =
        Robolectric.buildActivity(type, Intent(action, Uri.fromFile(f)).setClass(app, type)).setup().get()

    /** Android starts the service FileDownloader asks for (once per process); Robolectric only records the request, so the test starts it. */
    private fun runDownloadService() {
        // The service is created at most once, since a connected downloader needs no second start.
        if (FileDownloader.getImpl().isServiceConnected) return
        val name = FileDownloadService.SharedMainProcessService::class.java.name
        var request: Intent? = null
        // `nextStartedService` removes each recorded request as it is read. Any other service
        // requests seen before the download one are therefore consumed and dropped.
        waitFor("download service request") { request = shadowOf(app).nextStartedService; request?.component?.className == name }
        Robolectric.buildService(FileDownloadService.SharedMainProcessService::class.java, request).create().startCommand(0, 1)
    }

    // ------------------------------------------------------------------ detail, track, share

    @Test
    fun deepLinkShowsTheActivityAndItsCourseOnTheMap() {
        signIn()
        state.files["course.gpx"] = gpx.toByteArray()
        // The course URL points at the local backend's uploads path, which serves the bytes stored
        // under `state.files["course.gpx"]` just above.
        val a = state.addActivity("330100", "西湖夜跑", "address", "断桥", "trajectory_file", "http://127.0.0.1:${Backend.PORT}/uploads/course.gpx")
        // The deep link is only started after the app has a non-empty device token.
        waitFor("device token") { app.deviceToken.isNotEmpty() }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("klubrunforhtml://klubrunactive?id=${a["id"]}")).setClass(app, ActiveDetailActivity::class.java)
        val d = start<ActiveDetailActivity>(link)
        waitFor("detail") { text(d, R.id.textActiveTitle) == "西湖夜跑" }
        // The activity has no `price_info`, so the price reads 免费 and the button reads 一键报名.
        assertEquals(listOf("断桥", "免费", "一键报名"), listOf(R.id.textLocation, R.id.textPrice, R.id.textSubmit).map { text(d, it) })
        shadowOf(app).grantPermissions(*location)
        click(d.findViewById(R.id.frameShowTrack))
        // Without this the download the track button queued never runs, and no track screen is
        // started.
        runDownloadService()
        waitFor("track screen") { shadowOf(d).peekNextStartedActivity() != null }
        val track = next(d, ActiveTrackActivity::class.java)
        // The track screen receives a local file URI whose content is exactly the served GPX body.
        assertEquals(gpx, File(track.intent.data!!.path!!).readText())
        val map = track.findViewById<MapView>(R.id.mapView).map
        // Markers sit on the first and last track points only: (30.20,120.10) and (30.25,120.30).
        // The middle point appears only in the three-point polyline.
        assertEquals(listOf(LatLng(30.20, 120.10), LatLng(30.25, 120.30)), map.markers.map { it.position })
        assertEquals(3, map.polylines.single().points.size)
        val camera = map.lastCamera!!
        assertEquals(100, camera.padding)
        // The camera is fitted to the metadata bounds with 100 padding: southwest (30.20,120.10),
        // northeast (30.30,120.30).
        assertEquals(LatLng(30.20, 120.10) to LatLng(30.30, 120.30), camera.bounds!!.southwest to camera.bounds!!.northeast)
    }

    @Test
    fun buttonFollowsStatusAndTrackShowsOnlyWithAFile() {
        signIn()
        // The join window lies in the future, so the button shows 报名未开始 and clicking it opens no
        // ticket dialog. There is no `trajectory_file`, so the track frame is GONE.
        val later = state.addActivity("330100", "未开放", "join_start_at", "2099-01-01 08:00", "join_end_at", "2099-01-02 08:00",
            "start_at", "2099-01-03 08:00", "end_at", "2099-01-03 12:00")
        val d = detail(later)
        assertEquals("报名未开始", text(d, R.id.textSubmit))
        assertEquals(View.GONE, d.findViewById<View>(R.id.frameShowTrack).visibility)
        click(d.findViewById(R.id.textSubmit))
        assertFalse(d.ticketDialog.isShowing)
        // Every date lies in the past, so the same button reads 已结束.
        val over = state.addActivity("330100", "已办完", "join_start_at", "2020-01-01 08:00", "join_end_at", "2020-01-02 08:00",
            "start_at", "2020-01-03 08:00", "end_at", "2020-01-03 12:00")
        assertEquals("已结束", text(detail(over), R.id.textSubmit))
        // An activity stored with `is_published` 1 is refused by the detail screen with "活动不存在"
        // instead of being shown.
        val pending = state.addActivity("330100", "待审核", "is_published", 1)
        start<ActiveDetailActivity>(Intent(app, ActiveDetailActivity::class.java).putExtra("id", "${pending["id"]}"))
        waitFor("refusal") { toast() == "活动不存在" }
    }

    @Test
    fun deepLinkWithoutUserGoesToLauncher() {
        // No user is signed in. The screen toasts, finishes and sends the user to
        // `LauncherActivity` rather than loading the id.
        val d = start<ActiveDetailActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("klubrunforhtml://klubrunactive?id=1")).setClass(app, ActiveDetailActivity::class.java))
        assertEquals("请先登录", toast())
        assertTrue(d.isFinishing)
        assertEquals(LauncherActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun shareSendsTheActivityLinkToTheChosenChannel() {
        signIn()
        val a = state.addActivity("330100", "周末骑跑", "detail", "环湖二十公里")
        val d = detail(a)
        click(ok(d))
        val dialog = latestDialog()
        // Row index 2 in this list is 微信好友.
        assertEquals(listOf("QQ", "QQ空间", "微信好友", "微信朋友圈"), texts(dialog.findViewById(R.id.recycler)))
        click(row(dialog.findViewById(R.id.recycler), 2))
        assertFalse(dialog.isShowing)
        val chooser = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("周末骑跑", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text is the activity's detail, a newline, then the same deep link the detail
        // screen accepts.
        assertEquals("环湖二十公里\nklubrunforhtml://klubrunactive?id=${a["id"]}", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun trackScreenReturnsTheSameFileOnOk() {
        shadowOf(app).grantPermissions(*location)
        val f = gpxFile("mine.gpx")
        val t = view(ActiveTrackActivity::class.java, f)
        assertEquals(2, t.findViewById<MapView>(R.id.mapView).map.markers.size)
        click(ok(t))
        // OK hands back the very file URI the screen was opened with.
        assertEquals(Activity.RESULT_OK, shadowOf(t).resultCode)
        assertEquals(Uri.fromFile(f), shadowOf(t).resultIntent.data)
        assertTrue(t.isFinishing)
    }

    @Test
    fun trackScreenWithoutLocationPermissionAsksAgainOrCloses() {
        val t = view(ActiveTrackActivity::class.java, gpxFile("mine.gpx"))
        val asked = shadowOf(t).lastRequestedPermission
        // Each requested permission is answered with -1, the platform's denied value. This mimics
        // the user refusing them all.
        t.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
        val dialog = latestDialog()
        assertEquals("您必须给予定位权限才能正常使用该功能", text(dialog, R.id.riceInfo))
        // No markers are drawn while permission is missing.
        assertTrue(t.findViewById<MapView>(R.id.mapView).map.markers.isEmpty())
        click(dialog.findViewById(R.id.riceCancel))
        assertTrue(t.isFinishing)
    }

    @Test
    fun gpxWithoutPointsOrMissingFileIsRefused() {
        shadowOf(app).grantPermissions(*location)
        // A well-formed GPX with an empty segment has no points. Both the track screen and
        // `TextActivity` toast the parse failure and finish.
        val empty = gpxFile("empty.gpx", "<gpx version=\"1.1\"><trk><trkseg></trkseg></trk></gpx>")
        val t = view(ActiveTrackActivity::class.java, empty)
        assertEquals("解析失败，没有找到坐标点信息", toast())
        assertTrue(t.isFinishing)
        val text = view(TextActivity::class.java, empty, Intent.ACTION_VIEW)
        assertEquals("解析失败，没有找到坐标点信息", toast())
        assertTrue(text.isFinishing)
        // A file that does not exist is refused with "文件不存在" before any parsing.
        assertTrue(view(ActiveTrackActivity::class.java, File(app.filesDir, "none.gpx")).isFinishing)
        assertEquals("文件不存在", toast())
    }

    @Test
    fun gpxFileOpenedFromOutsideShowsItsText() {
        val t = view(TextActivity::class.java, gpxFile("晨跑.gpx"), Intent.ACTION_VIEW)
        assertEquals(gpx, text(t, R.id.text))
        // The toolbar title is the file name, Chinese characters included.
        assertEquals("晨跑.gpx", t.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        assertFalse(t.isFinishing)
    }

    // ------------------------------------------------------------------ sign-up and certificates

    @Test
    fun freeSignUpWaitsForReviewAndClosesTheDetail() {
        member()
        // A group priced "0" takes the free path: no cashier, and the join is stored for review.
        val a = state.addActivity("330100", "晨跑", "price_info", listOf(mapOf("name" to "5公里", "price" to "0", "price1" to "0")))
        val d = detail(a)
        click(d.findViewById(R.id.textSubmit))
        val dialog = latestDialog()
        click(dialog.findViewById(R.id.textNext))
        assertEquals("请选择组别", toast())
        assertTrue(dialog.isShowing)
        click(row(dialog.findViewById(R.id.recyclerSignUpPayDialog), 0))
        click(dialog.findViewById(R.id.textNext))
        val request = shadowOf(d).peekNextStartedActivityForResult()
        // The detail starts sign-up for a result with code 4676. The request is kept so the
        // sign-up's result can be fed back to the detail below.
        assertEquals(4676, request.requestCode)
        val s = next(d, SignupActivity::class.java)
        assertEquals("5公里：", text(s, R.id.textTotalTag))
        click(s.findViewById(R.id.textSubmit))
        waitFor("sign-up") { s.isFinishing }
        assertEquals("报名成功，等待审核", toast())
        val join = state.joins.single()
        // The join records the chosen group name and `is_published` 1, matching the "等待审核" toast.
        assertEquals("5公里" to 1, join["price_info_item"] to join["is_published"])
        // Handing the sign-up's result back to the detail makes the detail close as well.
        shadowOf(d).receiveResult(request.intent, shadowOf(s).resultCode, shadowOf(s).resultIntent)
        assertTrue(d.isFinishing)
    }

    @Test
    fun signUpNeedsCompleteProfileAndCaptainsSeeTheirPrice() {
        state.addCaptain("13900000009", "飞鹰队", "330100")
        signIn("13900000009")
        val a = state.addActivity("330100", "队长赛", "price_info", listOf(mapOf("name" to "全程", "price" to "80", "price1" to "60")))
        val d = detail(a)
        click(d.findViewById(R.id.textSubmit))
        val dialog = latestDialog()
        click(row(dialog.findViewById(R.id.recyclerSignUpPayDialog), 0))
        // A captain is charged `price1` (60) rather than `price` (80). The same total carries over
        // to the sign-up screen.
        assertEquals("¥60", text(dialog, R.id.textTotal))
        click(dialog.findViewById(R.id.textNext))
        val s = next(d, SignupActivity::class.java)
        assertEquals("¥60", text(s, R.id.textTotal))
        click(s.findViewById(R.id.textSubmit))
        waitFor("profile request") { toast() == "请先完善资料" }
        val info = shadowOf(s).nextStartedActivityForResult
        // The profile screen is started for result code 4672, and no join is stored.
        assertEquals(SignupInfoActivity::class.java.name to 4672, info.intent.component!!.className to info.requestCode)
        assertTrue(state.joins.isEmpty())
    }

    @Test
    fun certificateIsPickedUploadedAndSentWithTheSignUp() {
        member()
        val (_, s) = signupScreen(state.addActivity("330100", "越野赛", "cert_str", "健康证明"))
        // One `cert_str` entry means one certificate is outstanding, and submitting is blocked
        // with that same text as a toast.
        assertEquals("待上传1张证书", text(s, R.id.TextVert))
        click(s.findViewById(R.id.textSubmit))
        assertEquals("待上传1张证书", toast())
        click(s.findViewById(R.id.frameVert))
        val up = next(s, UploadVertActivity::class.java)
        click(ok(up))
        assertEquals("还有1张证书待上传", toast())
        click(row(up.findViewById(R.id.recycler), 0).findViewById(R.id.imgAdd))
        // The picker's second item leads to an activity started for a result. The test answers it
        // with a real PNG file URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val image = File(app.cacheDir, "cert.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(up).receiveResult(shadowOf(up).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The upload is done once the first entry's `url` is non-empty. Pressing OK before that
        // only reports how many remain.
        waitFor("upload") { up.listUploadVert[0].url.isNotEmpty() }
        click(ok(up))
        assertEquals(Activity.RESULT_OK, shadowOf(up).resultCode)
        val url = shadowOf(up).resultIntent.getStringArrayListExtra("list")!!.single()
        // The returned URL's last path segment is the key the backend stored the upload under.
        assertTrue(state.files.containsKey(url.substringAfterLast('/')))
        val request = shadowOf(s).nextStartedActivityForResult.intent
        shadowOf(s).receiveResult(request, Activity.RESULT_OK, shadowOf(up).resultIntent)
        assertEquals("已上传完成", text(s, R.id.TextVert))
        shadowOf(s).receiveResult(request, Activity.RESULT_OK, shadowOf(up).resultIntent)  // uploaded again: replaces
        click(s.findViewById(R.id.textSubmit))
        waitFor("sign-up") { s.isFinishing }
        // The submitted join carries the single uploaded URL as `cert_image`.
        assertEquals(url, state.joins.single()["cert_image"])
    }

    // ------------------------------------------------------------------ cashier and WeChat's answer

    private fun pay(c: CheckoutActivity, method: Int) {
        // Rows of `recyclerFun` are payment methods by index. The tests use 0 for Alipay's
        // `PayTask`.
        click(row(c.findViewById(R.id.recyclerFun), method))
        click(c.findViewById(R.id.textPay))
        // Pay info has arrived once the loading dialog is hidden again.
        waitFor("pay info") { !c.loadingDialog.isShowing }
    }

    @Test
    fun pricedSignUpOpensTheCashierWhereAlipayAnswersUnpaid() {
        member()
        val (_, s) = signupScreen(state.addActivity("330100", "半程马拉松", "price_info", listOf(mapOf("name" to "半程", "price" to "80", "price1" to "60"))))
        assertEquals("¥80", text(s, R.id.textTotal))
        click(s.findViewById(R.id.textSubmit))
        waitFor("order") { s.isFinishing }
        val c = next(s, CheckoutActivity::class.java)
        assertEquals("参加活动\"半程马拉松\"的报名费", text(c, R.id.textInfo))
        // The cashier formats the price from the order as a decimal, "¥80.0", unlike the sign-up's
        // "¥80".
        assertEquals("¥80.0", text(c, R.id.textPrice))
        val order = state.orders.single()
        assertEquals(order["order_number"], c.orderNumber)
        pay(c, 0)
        // The short sleep and a main-looper idle let the unpaid Alipay answer be delivered. The
        // test then checks that it neither closed the cashier nor paid the order.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(c.isFinishing)
        assertEquals(0, order["is_pay"])
        // From here on the `PayTask` fake answers paid.
        PayTask.answerPaid = true
        pay(c, 0)
        waitFor("paid") { c.isFinishing }
        assertEquals("支付成功", toast())
        // A paid `join_active` order only toasts and closes, without starting another screen.
        assertEquals(null, shadowOf(c).nextStartedActivity)
    }

    @Test
    fun cashierNeedsAMethodAndRefusesAPaidOrder() {
        val token = member()
        val a = state.addActivity("330100", "夜跑", "price_info", listOf(mapOf("name" to "全程", "price" to "30", "price1" to "30")))
        // The order is created directly on the backend, so the cashier is opened by hand with the
        // extras sign-up would pass.
        val no = com.google.gson.JsonParser().parse(post("submit-activity-order", "access_token" to token, "activity_id" to a["id"]!!,
            "price_info_item" to "全程")).asJsonObject["data"].asJsonObject["order_number"].asString
        val c = start<CheckoutActivity>(Intent(app, CheckoutActivity::class.java).putExtras(Bundle().apply {
            putString("type", "join_active"); putString("orderNumber", no); putString("price", "30"); putString("name", "夜跑") }))
        // Pressing pay with no method selected only toasts.
        click(c.findViewById(R.id.textPay))
        assertEquals("请选择支付方式", toast())
        pay(c, 1)
        assertFalse(c.isFinishing)
        // Once the backend marks the order paid, asking for pay info again is refused with
        // "订单已支付".
        state.markOrderPaid(no)
        pay(c, 0)
        assertEquals("订单已支付", toast())
    }

    @Test
    fun alipayPaidForATeamGoesToTheFirstTab() {
        val token = member()
        val team = state.addCaptain("13900000009", "飞鹰队", "330100")
        val no = com.google.gson.JsonParser().parse(post("join-captain", "access_token" to token, "captain_id" to team["id"]!!))
            .asJsonObject["data"].asJsonObject["order_number"].asString
        val c = start<CheckoutActivity>(Intent(app, CheckoutActivity::class.java).putExtras(Bundle().apply {
            putString("type", "join_team"); putString("orderNumber", no); putString("price", "99"); putString("name", "飞鹰队") }))
        assertEquals("加入战队\"飞鹰队\"的会费", text(c, R.id.textInfo))
        PayTask.answerPaid = true
        pay(c, 0)
        waitFor("paid") { c.isFinishing }
        val main = shadowOf(c).nextStartedActivity
        // A paid `join_team` order opens `MainActivity` at tab index 0.
        assertEquals(MainActivity::class.java.name to 0, main.component!!.className to main.getIntExtra("index", -1))
    }

    /** WeChat answers the payment through the opensdk's own channel to the app's WXPayEntryActivity. */
    private fun wechatAnswers(code: Int, type: String) =
        weChatAnswers(PayResp().apply { errCode = code; extData = type }, WXPayEntryActivity::class.java)

    @Test
    fun wechatPaidRenewalClosesTheCashierForTheMineTab() {
        member()
        // A renewal cashier needs no order number for WeChat's answer to close it.
        val c = start<CheckoutActivity>(Intent(app, CheckoutActivity::class.java).putExtra("type", "renew"))
        // The `extData` "renew" selects the follow-up. `WXPayEntryActivity` opens `MainActivity`
        // at tab 2, and both it and the cashier finish.
        val w = wechatAnswers(BaseResp.ErrCode.ERR_OK, "renew")
        assertEquals("支付成功", toast())
        val main = shadowOf(w).nextStartedActivity
        assertEquals(MainActivity::class.java.name to 2, main.component!!.className to main.getIntExtra("index", -1))
        assertTrue(c.isFinishing && w.isFinishing)
    }

    @Test
    fun wechatFailureOrCancelOnlyTellsAndCloses() {
        // `ERR_COMM` maps to 支付失败 and `ERR_USER_CANCEL` to 支付取消. Both only toast and finish the
        // entry activity, and nothing else is started.
        val failed = wechatAnswers(BaseResp.ErrCode.ERR_COMM, "join_active")
        assertEquals("支付失败", toast())
        val cancelled = wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, "join_active")
        assertEquals("支付取消", toast())
        assertTrue(failed.isFinishing && cancelled.isFinishing)
        assertEquals(null, shadowOf(failed).nextStartedActivity)
    }
}
