/*
 * Exercises the captain's tools under Robolectric against AppTest's backend replacement. These
 * cover publishing and editing an activity, fee groups, certificates, the manager list, the
 * sign-up list, export and review, and material requests. Helpers collect visible texts and
 * laid-out RecyclerView rows, set dates and times in dialogs, and run child screens. A child
 * screen started for a result is built from the recorded intent, driven, required to finish, and
 * its result is handed back to the parent. After the screens act, most tests check the backend
 * state (activities, joins, files, orders) as well as the UI.
 */
package com.belsara.klubrun

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.MapView
import com.belsara.klubrun.activity.ActiveManagerActivity
import com.belsara.klubrun.activity.ActiveTrackActivity
import com.belsara.klubrun.activity.AddCostActivity
import com.belsara.klubrun.activity.CheckoutActivity
import com.belsara.klubrun.activity.MaterialRequestActivity
import com.belsara.klubrun.activity.PushActiveActivity
import com.belsara.klubrun.activity.ReviewActivity
import com.belsara.klubrun.activity.SetMerchantLocationActivity
import com.belsara.klubrun.activity.SetVertActivity
import com.belsara.klubrun.activity.ShowImageActivity
import com.belsara.klubrun.activity.ShowInfoActivity
import com.belsara.klubrun.activity.SignUpCostActivity
import com.belsara.klubrun.activity.SignupManagerActivity
import com.belsara.klubrun.fragment.ActiveListFragment
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.time.LocalDate

/** Captain tools: publish (J35-J37), manage (J38), sign-ups, export and review (J40-J42), materials (J43). */
class CaptainTest : AppTest() {
    private val captain = "13900000002"
    /**
     * A two-point route; the track screen is expected to show 2 markers for it.
     */
    private val gpx = """<?xml version="1.0"?><gpx><trk><trkseg><trkpt lat="30.25" lon="120.15"/><trkpt lat="30.26" lon="120.17"/></trkseg></trk></gpx>"""

    /**
     * Creates the captain with a team in adcode 330100, signs in as that user, and returns the
     * token.
     */
    private fun captainIn(): String {
        state.addCaptain(captain, "西湖跑团", "330100")
        return signIn(captain)
    }

    /**
     * Location permissions for the screens that use the map or position: publishing and the course
     * view.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION)
    private fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }
    /**
     * Only the rows the RecyclerView has laid out are returned, not every adapter item.
     */
    private fun rows(v: View) = v.findViewById<RecyclerView>(R.id.recycler).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    /**
     * Unlike AppTest.texts, this skips any subtree that is not VISIBLE, so hidden labels and
     * actions do not count.
     */
    private fun shown(v: View): List<String> =
        if (v.visibility != View.VISIBLE) listOf() else if (v is TextView) listOf(v.text.toString())
        else if (v is ViewGroup) (0 until v.childCount).flatMap { shown(v.getChildAt(it)) } else listOf()
    private fun shows(a: Activity, text: String) = shown(a.window.decorView).any { it.contains(text) }
    /**
     * Returns the first laid-out row showing text; first() throws if none matches.
     */
    private fun row(v: View, text: String) = rows(v).first { r -> shown(r).any { it.contains(text) } }

    /** A click, then time for the list to lay out again (a stale row has no adapter position). */
    private fun tap(v: View) {
        click(v)
        // The extra 100ms of looper time lets the RecyclerView rebind rows before the next lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }


    /** Taps the toolbar's OK (icon or text: both carry the listener). */
    private fun ok(a: Activity) {
        val bar = a.findViewById<ViewGroup>(R.id.toolbar)
        // An exact class match picks the toolbar's okIcon and skips the navigation button, an
        // ImageView subclass. performClick fires even while the icon is hidden, so this also works
        // in text mode.
        click((0 until bar.childCount).map { bar.getChildAt(it) }.first { it.javaClass == ImageView::class.java })
    }

    /**
     * Depth-first search that returns the first view of the given type, or null.
     */
    private fun <V : View> find(v: View, type: Class<V>): V? =
        if (type.isInstance(v)) type.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /** Runs the screen [parent] asked a result of, then hands its result back. */
    private fun <T : Activity> child(parent: Activity, type: Class<T>, act: (T) -> Unit) {
        // The parent may start the child only after asynchronous work, so this waits for the
        // recorded request.
        waitFor("${type.simpleName}") { shadowOf(parent).peekNextStartedActivityForResult() != null }
        val req = shadowOf(parent).nextStartedActivityForResult
        assertEquals(type.name, req.intent.component!!.className)
        val c = Robolectric.buildActivity(type, req.intent).setup().get()
        act(c)
        assertTrue(c.isFinishing)
        // Delivers the child's result code and intent to the parent's onActivityResult, as the
        // system would.
        shadowOf(parent).receiveResult(req.intent, shadowOf(c).resultCode, shadowOf(c).resultIntent)
    }

    /** Answers the picker the last tap opened with this file. */
    private fun pickFile(a: Activity, f: File) {
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    private fun image(push: Activity, slot: Int, name: String) {
        click(push.findViewById(slot))
        // Item 1 of the source chooser leads to the file picker; the 64 bytes 0..63 written here
        // serve as the image.
        shadowOf(latestDialog() as AlertDialog).clickOnItem(1)
        pickFile(push, File(app.cacheDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) })
    }

    private fun time(push: Activity, row: Int, days: Long, h: Int, m: Int): String {
        click(push.findViewById(row))
        val d = latestDialog() as AlertDialog
        val day = LocalDate.now().plusDays(days)
        // DatePicker months are zero-based, hence monthValue - 1.
        find(d.window!!.decorView, DatePicker::class.java)!!.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        find(d.window!!.decorView, TimePicker::class.java)!!.apply { hour = h; minute = m }
        click(d.getButton(AlertDialog.BUTTON_POSITIVE))
        // Returns the ISO date plus zero-padded time, for example the date one day ahead followed
        // by " 08:00", which the backend is expected to store unchanged.
        return "%s %02d:%02d".format(day, h, m)
    }

    private fun typeRows(a: Activity, vararg values: String) {
        // Waits until the expected number of input rows is laid out, then fills each row's edit by
        // position.
        waitFor("rows") { rows(a.window.decorView).size == values.size }
        rows(a.window.decorView).forEachIndexed { i, r -> r.findViewById<EditText>(R.id.edit).setText(values[i]) }
    }

    @Test
    fun aCaptainPublishesAnActivityThatWaitsForApproval() {
        captainIn()
        grantLocation()
        val manager = start<ActiveManagerActivity>()
        click(manager.findViewById(R.id.textPublish))
        val push = next(manager, PushActiveActivity::class.java)
        image(push, R.id.frameTopImage, "cover.png")
        // The cover counts as set only once its upload answer has put a URL into the live model.
        waitFor("cover") { push.liveModel.value!!.image.isNotEmpty() }
        image(push, R.id.imgDetail, "detail.png")
        waitFor("detail image") { push.liveModel.value!!.detail_image.isNotEmpty() }
        push.findViewById<EditText>(R.id.editTitle).setText("西湖夜跑")
        // Sign-up opens in 1 day and closes in 5; the run is on day 10 from 7:30 to 11:45.
        val times = listOf(time(push, R.id.llPushStartTime, 1, 8, 0), time(push, R.id.llPushEndTime, 5, 20, 0),
            time(push, R.id.llStartTime, 10, 7, 30), time(push, R.id.llEndTime, 10, 11, 45))
        click(push.findViewById(R.id.llPrice))
        child(push, SignUpCostActivity::class.java) { cost ->
            click(cost.findViewById(R.id.textAdd))
            // The add screen's three rows are the group name, price and price1, in that order.
            child(cost, AddCostActivity::class.java) { add -> typeRows(add, "成人组", "80", "60"); ok(add) }
            waitFor("new group shown") { rows(cost.window.decorView).size == 1 }
            ok(cost)
        }
        // After the fee screen returns, the form summarises it as one fee group.
        assertTrue(shows(push, "已设置1组报名费用"))
        click(push.findViewById(R.id.llVert))
        child(push, SetVertActivity::class.java) { vert ->
            click(vert.findViewById(R.id.textAdd))
            latestDialog().apply { findViewById<EditText>(R.id.riceInput).setText("健康证明"); click(findViewById(R.id.riceOk)) }
            ok(vert)
        }
        click(push.findViewById(R.id.textLocation))
        child(push, SetMerchantLocationActivity::class.java) { loc ->
            loc.findViewById<EditText>(R.id.editPoiName).setText("西湖文化广场")
            click(loc.findViewById(R.id.btnPoiOk))
        }
        click(push.findViewById(R.id.llTrack))
        // Picking a .gpx file opens the track screen, which must be confirmed before the upload.
        pickFile(push, file("route.gpx", gpx))
        child(push, ActiveTrackActivity::class.java) { track ->
            assertEquals(2, track.findViewById<MapView>(R.id.mapView).map.markers.size)
            ok(track)
        }
        waitFor("track uploaded") { shows(push, "已选择") }
        push.findViewById<EditText>(R.id.editDetail).setText("环湖10公里")
        click(push.findViewById(R.id.textSubmit))
        waitFor("submitted") { push.isFinishing }
        // single() also fails if the submit created more than one activity.
        val a = state.activities.single()
        // is_published 1 is the state this test expects after submitting; adcode comes from the
        // captain's city.
        assertEquals(listOf("西湖夜跑", "西湖文化广场", "环湖10公里", "健康证明", 1, "330100"),
            listOf(a["name"], a["address"], a["detail"], a["cert_str"], a["is_published"], a["adcode"]))
        assertEquals(times, listOf(a["join_start_at"], a["join_end_at"], a["start_at"], a["end_at"]))
        assertEquals(listOf(mapOf("name" to "成人组", "price" to "80", "price1" to "60")), a["price_info"])
        // The stored course file is found by the last path segment of trajectory_file and must be
        // the GPX exactly as picked.
        assertEquals(gpx, String(state.files[a["trajectory_file"].toString().substringAfterLast('/')]!!))
        assertTrue(state.files.containsKey(a["image"].toString().substringAfterLast('/')))
    }

    @Test
    fun theFormNamesTheFirstMissingFieldAndSendsNothing() {
        captainIn()
        val push = start<PushActiveActivity>()
        click(push.findViewById(R.id.textSubmit))
        // For the first missing field, the toast is the title field's hint text.
        assertEquals(push.findViewById<EditText>(R.id.editTitle).hint.toString(), toast())
        push.findViewById<EditText>(R.id.editTitle).setText("西湖夜跑")
        click(push.findViewById(R.id.textSubmit))
        assertEquals("请选择报名开始时间", toast())
        click(push.findViewById(R.id.llTrack))
        // A .txt name is refused even though its content is GPX, and nothing reaches the backend.
        pickFile(push, file("route.txt", gpx))
        assertEquals("仅支持GPX格式的文件", toast())
        assertTrue(state.activities.isEmpty())
    }

    @Test
    fun feeGroupsAreEditedDeletedAndAtLeastOneIsRequired() {
        // The fee screen starts from a price_info JSON extra with two groups.
        val cost = start<SignUpCostActivity>(Intent(app, SignUpCostActivity::class.java).putExtra("price_info",
            """[{"name":"成人组","price":"80","price1":"60"},{"name":"儿童组","price":"30","price1":"20"}]"""))
        val page = cost.window.decorView
        waitFor("two groups") { rows(page).size == 2 }
        // Tapping a row opens AddCostActivity to edit that group; the list then shows its new
        // price as ¥35.
        click(row(page, "儿童组"))
        child(cost, AddCostActivity::class.java) { add -> typeRows(add, "儿童组", "35", "20"); ok(add) }
        waitFor("edited") { shown(page).contains("¥35") }
        click(cost.findViewById(R.id.textAdd))
        child(cost, AddCostActivity::class.java) { add ->
            typeRows(add, "亲子组", "", "40")
            ok(add)
            assertEquals("请填写报名费", toast())
            assertFalse(add.isFinishing)
            typeRows(add, "亲子组", "50", "40")
            ok(add)
        }
        // A newly added group goes to the end of the list.
        waitFor("added last") { rows(page).size == 3 && shown(rows(page)[2]).contains("亲子组") }
        for (name in listOf("成人组", "儿童组", "亲子组")) {
            // Each deletion is a long-press plus a confirm, and the deletion is awaited before the
            // next row is looked up.
            row(page, name).performLongClick()
            click(latestDialog().findViewById(R.id.riceOk))
            waitFor("$name deleted") { rows(page).none { r -> shown(r).contains(name) } }
        }
        assertTrue(rows(page).isEmpty())
        ok(cost)
        // Confirming with no groups is refused, and the screen stays open.
        assertEquals("请设置至少一组价格", toast())
        assertFalse(cost.isFinishing)
    }

    @Test
    fun certificatesAreRenamedDeletedAndAnEmptyListReturnsEmpty() {
        // Certificates come in as one comma-separated vert_info extra.
        val vert = start<SetVertActivity>(Intent(app, SetVertActivity::class.java).putExtra("vert_info", "健康证明,参赛声明"))
        val page = vert.window.decorView
        waitFor("two certificates") { rows(page).size == 2 }
        click(row(page, "健康证明"))
        // Tapping a certificate renames it through the input dialog.
        latestDialog().apply { findViewById<EditText>(R.id.riceInput).setText("体检报告"); click(findViewById(R.id.riceOk)) }
        row(page, "参赛声明").performLongClick()
        click(latestDialog().findViewById(R.id.riceOk))
        waitFor("one left") { rows(page).size == 1 && shown(page).contains("体检报告") }
        ok(vert)
        assertEquals(Activity.RESULT_OK, shadowOf(vert).resultCode)
        // The result joins the remaining names into the "str" extra. An empty list still returns
        // RESULT_OK with "".
        assertEquals("体检报告", shadowOf(vert).resultIntent.getStringExtra("str"))
        val none = start<SetVertActivity>()
        ok(none)
        assertTrue(none.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(none).resultCode)
        assertEquals("", shadowOf(none).resultIntent.getStringExtra("str"))
    }

    /**
     * The first fragment of the manager holds the list used by these tests.
     */
    private fun managerList(manager: ActiveManagerActivity) = (manager.fragmentList[0] as ActiveListFragment).requireView()

    @Test
    fun thePendingActivityIsCancelledAndTheRefusedOneEditedAndResent() {
        val uid = state.addCaptain(captain, "西湖跑团", "330100")["user_id"]
        signIn(captain)
        // In these tests is_published 1 is a pending activity, whose row offers 取消活动, and 9 is a
        // refused one, whose row offers 编辑活动.
        val pending = state.addActivity("330100", "周末约跑", "user_id", uid, "is_published", 1)
        val refused = state.addActivity("330100", "清晨慢跑", "user_id", uid, "is_published", 9, "address", "西湖",
            "detail", "慢跑", "image", "http://127.0.0.1/c.png", "detail_image", "http://127.0.0.1/d.png", "cert_str", "健康证明")
        val manager = start<ActiveManagerActivity>()
        val list = managerList(manager)
        waitFor("both rows") { rows(list).size == 2 }
        // Each row's action is carried by its frameManager view.
        click(row(list, "取消活动").findViewById(R.id.frameManager))
        click(latestDialog().findViewById(R.id.riceOk))
        waitFor("cancelled") { rows(list).size == 1 }
        // Cancelling sets the pending activity to is_published 8 in the backend's map.
        assertEquals(8, pending["is_published"])
        click(row(list, "编辑活动").findViewById(R.id.frameManager))
        val push = next(manager, PushActiveActivity::class.java)
        assertEquals("清晨慢跑", push.findViewById<EditText>(R.id.editTitle).text.toString())
        push.findViewById<EditText>(R.id.editTitle).setText("清晨慢跑（改）")
        click(push.findViewById(R.id.llVert))
        child(push, SetVertActivity::class.java) { vert -> // no certificate needed any more
            waitFor("certificate") { rows(vert.window.decorView).size == 1 }
            row(vert.window.decorView, "健康证明").performLongClick()
            click(latestDialog().findViewById(R.id.riceOk))
            ok(vert)
        }
        // Removing every certificate brings back the hint text for the optional certificate
        // setting.
        assertEquals("请设置报名所需证书（选填）", push.findViewById<TextView>(R.id.textVert).text.toString())
        click(push.findViewById(R.id.textSubmit))
        waitFor("resent") { push.isFinishing }
        // Resending updates the same activity: its name is changed, is_published is back to 1, no
        // activity is added (still 2), and cert_str is empty.
        assertEquals(listOf("清晨慢跑（改）", 1, 2, ""), listOf(refused["name"], refused["is_published"], state.activities.size, refused["cert_str"]))
    }

    @Test
    fun aPendingRowKeepsItsActionWhereARowWithoutACourseWas() {
        val uid = state.addCaptain(captain, "西湖跑团", "330100")["user_id"]
        signIn(captain)
        // Three pending activities, whose rows should all offer 取消活动.
        repeat(3) { state.addActivity("330100", "约跑$it", "user_id", uid, "is_published", 1) }
        // An activity with no is_published value and no course, opening for sign-up in two days.
        state.addActivity("330100", "西湖夜跑", "user_id", uid, "join_start_at", "${LocalDate.now().plusDays(2)} 08:00") // no course
        val list = managerList(start<ActiveManagerActivity>())
        waitFor("rows") { shown(list).contains("西湖夜跑") }
        // A newer pending activity comes first after the refresh, shifting the rows so the views
        // are rebound to other activities.
        state.addActivity("330100", "约跑新", "user_id", uid, "is_published", 1) // the newest: first after a refresh
        list.findViewById<SmartRefreshLayout>(R.id.refresh).autoRefresh()
        waitFor("refreshed") { shown(list).contains("约跑新") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Every pending row, including any view that earlier showed the no-course activity, must
        // show the cancel action.
        val pending = rows(list).filter { r -> r.findViewById<TextView>(R.id.textName).text.startsWith("约跑") }
        assertTrue(pending.isNotEmpty())
        assertTrue(pending.all { shown(it).contains("取消活动") })
    }

    @Test
    fun theCourseOfAnActivityNotYetOpenIsDownloadedAndShown() {
        val uid = state.addCaptain(captain, "西湖跑团", "330100")["user_id"]
        signIn(captain)
        grantLocation()
        // The backend serves this GPX under /uploads/course.gpx, the URL the activity points at.
        state.files["course.gpx"] = gpx.toByteArray()
        val day = LocalDate.now()
        state.addActivity("330100", "西湖夜跑", "user_id", uid, "join_start_at", "${day.plusDays(2)} 08:00",
            "trajectory_file", "http://127.0.0.1:${backend.Backend.PORT}/uploads/course.gpx")
        val manager = start<ActiveManagerActivity>()
        val list = managerList(manager)
        // Sign-up opens two days ahead, so the row shows 报名未开始.
        waitFor("row") { shown(list).contains("报名未开始") }
        click(row(list, "查看轨迹").findViewById(R.id.frameManager))
        // The course comes through FileDownloader, whose service starts downloadWait runs until
        // the track screen is requested.
        downloadWait("track screen") { shadowOf(manager).peekNextStartedActivity() != null }
        val track = next(manager, ActiveTrackActivity::class.java)
        // The downloaded course is drawn as one polyline.
        waitFor("course line") { track.findViewById<MapView>(R.id.mapView).map.polylines.size == 1 }
    }

    /** An approved activity of the captain, open for sign-up, with one approved and one pending sign-up. */
    private fun signedUpActivity(): Map<String, Any> {
        val uid = state.addCaptain(captain, "西湖跑团", "330100")["user_id"]
        val a = state.addActivity("330100", "西湖夜跑", "user_id", uid)
        // Two runners each register a team member and order a sign-up; their tokens come from
        // tokenFor.
        for ((mobile, name) in listOf("13800000008" to "张三", "13800000009" to "李四")) {
            val t = state.tokenFor(mobile)
            post("submit-team-member", "access_token" to t, "name" to name, "mobile" to mobile, "gender" to 1, "weight" to 60)
            post("submit-activity-order", "access_token" to t, "activity_id" to a["id"]!!, "price_info_item" to "普通票",
                "cert_image" to "http://127.0.0.1/$mobile.jpg")
        }
        return a
    }

    @Test
    fun signUpsAreListedExportedAndOpenedWithTheirCertificates() {
        val a = signedUpActivity()
        val token = signIn(captain)
        // Only the first join is approved, so only 13800000008 should be listed as approved.
        post("pass-activity-join", "access_token" to token, "ids" to state.joins[0]["id"]!!, "activity_id" to a["id"]!!)
        val manager = start<ActiveManagerActivity>()
        val list = managerList(manager)
        waitFor("row") { shown(list).contains("报名管理") }
        click(row(list, "报名管理").findViewById(R.id.frameManager))
        val sm = next(manager, SignupManagerActivity::class.java)
        // The approved runner is listed as 跑友0008, and the pending 跑友0009 is not.
        waitFor("approved sign-up") { shows(sm, "跑友0008") }
        assertFalse(shows(sm, "跑友0009"))
        assertEquals(View.VISIBLE, sm.findViewById<View>(R.id.point).visibility)
        click(sm.findViewById(R.id.textExport))
        downloadWait("exported") { texts(latestDialog().window!!.decorView).any { it.startsWith("名单下载完成") } }
        // The export is expected under Downloads/KlubRun/Signup as "<activity id>.<activity
        // name>.xls".
        val sheet = File(sm.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "KlubRun/Signup/${a["id"]}.西湖夜跑.xls")
        assertTrue(sheet.readText().contains("张三"))
        click(row(sm.window.decorView, "跑友0008"))
        val info = next(sm, ShowInfoActivity::class.java)
        waitFor("member data") { shows(info, "张三") }
        // OK on the info screen opens the image viewer with the runner's certificate URLs.
        ok(info)
        val images = shadowOf(info).nextStartedActivity
        assertEquals(ShowImageActivity::class.java.name, images.component!!.className)
        assertEquals(arrayListOf("http://127.0.0.1/13800000008.jpg"), images.getStringArrayListExtra("url"))
    }

    @Test
    fun signUpsLoadTenAtATimeAndAFailedPageIsAskedForAgain() {
        val a = signedUpActivity()
        // Ten more runners, 13800000010 to 13800000019, make twelve sign-ups in all.
        for (n in 10..19) {
            val mobile = "138000000$n"
            post("submit-team-member", "access_token" to state.tokenFor(mobile), "name" to "队员$n", "mobile" to mobile, "gender" to 1, "weight" to 60)
            post("submit-activity-order", "access_token" to state.tokenFor(mobile), "activity_id" to a["id"]!!, "price_info_item" to "普通票")
        }
        val token = signIn(captain)
        // All join ids, joined with commas, are approved in one request.
        post("pass-activity-join", "access_token" to token, "ids" to state.joins.joinToString(",") { "${it["id"]}" }, "activity_id" to a["id"]!!)
        val sm = start<SignupManagerActivity>(Intent(app, SignupManagerActivity::class.java).putExtra("active_id", "${a["id"]}"))
        val refresh = sm.findViewById<SmartRefreshLayout>(R.id.refresh)
        // The first page holds 10 sign-ups.
        waitFor("page 1") { sm.list.size == 10 }
        settle() // onResume loads page 1 a second time
        // The first load-more fails offline and is then repeated, so 12 shows that the failed page
        // was asked for again and not skipped.
        loadMoreAfterAFailure(refresh)
        waitFor("page 2") { sm.list.size == 12 }
    }

    @Test
    fun allPendingSignUpsArePassed() {
        val a = signedUpActivity()
        signIn(captain)
        // Mode 0 with the activity id lists that activity's pending sign-ups.
        val review = start<ReviewActivity>(Intent(app, ReviewActivity::class.java).putExtra("mode", 0).putExtra("active_id", a["id"].toString()))
        waitFor("pending rows") { rows(review.window.decorView).size == 2 }
        assertTrue(shows(review, "审核通过"))
        click(review.findViewById(R.id.llSelectAll))
        click(review.findViewById(R.id.llPass))
        waitFor("passed") { rows(review.window.decorView).isEmpty() }
        // In these tests, 2 is the backend state of an approved sign-up.
        assertEquals(listOf(2, 2), state.joins.map { it["is_published"] })
    }

    @Test
    fun materialsArePickedCountedAndTheirDepositGoesToCheckout() {
        // Two materials with deposits of 50 and 20.
        state.addMaterial("号码布", "", 50.0)
        state.addMaterial("补给袋", "", 20.0)
        captainIn()
        val m = start<MaterialRequestActivity>()
        val page = m.window.decorView
        waitFor("materials") { rows(page).size == 2 }
        click(m.findViewById(R.id.textRequest))
        assertEquals("请选择要申请的物料", toast())
        val bib = { row(page, "号码布") }
        tap(bib().findViewById(R.id.imgCheck))
        // Ticking a material counts it once: ¥50.0.
        assertEquals("¥50.0", m.findViewById<TextView>(R.id.textTotal).text.toString())
        tap(bib().findViewById(R.id.imgAdd))
        tap(bib().findViewById(R.id.imgAdd))
        tap(bib().findViewById(R.id.imgSub))
        // Two adds and one subtract leave 2 × 50 = ¥100.0.
        assertEquals("¥100.0", m.findViewById<TextView>(R.id.textTotal).text.toString())
        tap(bib().findViewById(R.id.textNumber))
        latestDialog().apply { findViewById<EditText>(R.id.riceInput).setText("0"); click(findViewById(R.id.riceOk)) }
        // A quantity of 0 is refused, and the earlier count is kept.
        assertEquals("请输入正确的数量", toast())
        tap(bib().findViewById(R.id.textNumber))
        latestDialog().apply { findViewById<EditText>(R.id.riceInput).setText("3"); click(findViewById(R.id.riceOk)) }
        click(m.findViewById(R.id.textSelectAll))
        // Quantity 3 of 号码布 is 150, and select all adds 补给袋 at 20, giving ¥170.0.
        assertEquals("¥170.0", m.findViewById<TextView>(R.id.textTotal).text.toString())
        tap(row(page, "补给袋").findViewById(R.id.imgCheck))  // unticked: not in the order
        // Unticking 补给袋 leaves only 3 × 50 = ¥150.0.
        assertEquals("¥150.0", m.findViewById<TextView>(R.id.textTotal).text.toString())
        click(m.findViewById(R.id.textRequest))
        waitFor("checkout") { shadowOf(m).peekNextStartedActivity() != null }
        val checkout = shadowOf(m).nextStartedActivity
        assertEquals(listOf(CheckoutActivity::class.java.name, "deposit", "150.0"),
            listOf(checkout.component!!.className, checkout.getStringExtra("type"), checkout.getStringExtra("price")))
        // The backend order named in the checkout intent carries the same deposit, 150.0.
        assertEquals(150.0, state.order(checkout.getStringExtra("orderNumber")!!)!!["price"])
    }
}
